#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2DArray m_ColorMap;
#ifdef HAS_COLOR
    uniform vec4 m_Color;
#endif

varying vec3 texCoord;

void main() {
    vec4 color = texture2DArray(m_ColorMap, texCoord);
    #ifdef HAS_COLOR
        color *= m_Color;
    #endif
    gl_FragColor = color;
}
