package zenratia.es;

import com.simsilica.es.EntityId;

/**
 * What may be done inside a claim ("claim", null outside any claim): the list of granted
 * permission flags.  The owner holds every flag; others hold none.
 */
public class ClaimPermissions extends ValueComponent {

    /**
     * Every permission flag, one bit each.
     */
    public static final int[] ALL_PERMISSIONS = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024 };

    private EntityId claim;
    private int[] permissions;

    protected ClaimPermissions() { // for serialization
    }

    public ClaimPermissions( EntityId claim, int[] permissions ) {
        this.claim = claim;
        // Copies the array so later changes by the caller do not alter this component's value or
        // its equality.
        this.permissions = permissions.clone();
    }

    public static ClaimPermissions createOwnerPermissions( EntityId claim ) {
        // The constructor clones ALL_PERMISSIONS, so this component does not share the constant
        // array.
        return new ClaimPermissions(claim, ALL_PERMISSIONS);
    }

    public static ClaimPermissions createNoAccess( EntityId claim ) {
        // An empty flag list, not null, so equality and text still work by content.
        return new ClaimPermissions(claim, new int[0]);
    }

    public EntityId getClaim() {
        return claim;
    }
}
