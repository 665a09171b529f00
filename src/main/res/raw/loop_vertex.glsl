#version 100
// Waveform ring: each vertex is (sample value as a raw 16-bit number, angle in degrees).
attribute vec2 a_ValueAngle;
uniform mat4 u_Matrix;
uniform vec4 u_Center;
uniform float u_Angle;
uniform float u_Radius;
uniform float u_Amplitude;

void main()
{
    float fRadius = u_Radius + u_Amplitude * a_ValueAngle.x / 32768.0;
    float fAngle = radians(a_ValueAngle.y + u_Angle);
    gl_Position = u_Matrix * vec4(u_Center.xy + fRadius * vec2(cos(fAngle), sin(fAngle)), u_Center.z, 1.0);
}
