#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 m_Color;

varying vec4 light;

// The darkest a block gets, lit by neither sun nor local light
const float MIN_LIGHT = 0.15;

void main() {
    vec3 level = max(light.rgb, vec3(light.a));
    gl_FragColor = vec4(m_Color.rgb * (MIN_LIGHT + (1.0 - MIN_LIGHT) * level), m_Color.a);
}
