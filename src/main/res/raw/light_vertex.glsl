#version 100
// Play position: the full-screen quad, in scene units.
attribute vec4 a_Position;
uniform mat4 u_Matrix;
varying vec2 v_Position;

void main()
{
    gl_Position = u_Matrix * a_Position;
    v_Position = a_Position.xy;
}
