#version 300 es
// Pass 1 of DepthViewRenderer: places the input quad on the surface with uMVP (from the scale
// type) and hands on its texture coordinate, (0, 0) at the image's top left.
in vec2 position;
in vec2 texCoord;

uniform mat4 uMVP;

out vec2 vTexCoord;

void main() {
    vTexCoord = texCoord;
    gl_Position = uMVP * vec4(position, 0.0, 1.0);
}
