#version 100
precision mediump float;
uniform vec4 u_Color;
uniform vec4 u_Center;
uniform float u_Radius;
uniform float u_Angle;
varying vec2 v_Position;

void main()
{
    // The light sits on the ring where the sample being played is drawn.
    float fAngle = radians(u_Angle + 90.0);
    vec2 vLight = u_Center.xy + u_Radius * vec2(cos(fAngle), sin(fAngle));
    float fGlow = 1.0 - smoothstep(0.0, 0.05, distance(v_Position, vLight));
    gl_FragColor = vec4(u_Color.rgb, u_Color.a * fGlow);
}
