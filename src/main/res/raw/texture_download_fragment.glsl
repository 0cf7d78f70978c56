// Draws the side-by-side frame upside down into the read-back target, so that glReadPixels,
// which starts at the bottom row, hands the rows over top first, as the network wants them.
precision mediump float;
uniform sampler2D cameraTex;
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(cameraTex, vec2(vTextureCoord.x, 1.0 - vTextureCoord.y));
}
