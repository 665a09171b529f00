#version 100
precision mediump float;
// Track centre in view pixels with y downwards, and the view's size.
uniform vec2 u_Center;
uniform vec2 u_Resolution;

void main()
{
    vec2 vCenter = vec2(u_Center.x, u_Resolution.y - u_Center.y);
    float fRing = 0.165 * u_Resolution.x;
    float fLight = 1.0 - smoothstep(0.0, 6.0, abs(distance(gl_FragCoord.xy, vCenter) - fRing));
    gl_FragColor = vec4(1.0, 1.0, 1.0, 0.6 * fLight);
}
