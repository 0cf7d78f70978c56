// The input frame as it is.
precision mediump float;
uniform sampler2D cameraTex;
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(cameraTex, vTextureCoord);
}
