// Copies the side-by-side video frame, moving its two halves apart by uConvergence (a fraction of
// the frame width), each half kept within its own bounds.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES cameraTex;
uniform float uConvergence;
varying vec2 vTextureCoord;

void main() {
    float side = step(0.5, vTextureCoord.x);
    float x = clamp(vTextureCoord.x + (side - 0.5) * uConvergence, side * 0.5, side * 0.5 + 0.5);
    gl_FragColor = texture2D(cameraTex, vec2(x, vTextureCoord.y));
}
