#version 300 es
// Pass 2 of DepthViewRenderer: a quad over the whole surface; the fragment shader reads the
// first pass by pixel position.
in vec2 position;

void main() {
    gl_Position = vec4(position, 0.0, 1.0);
}
