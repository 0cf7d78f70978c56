// The stereo pair as four views in a 2x2 grid, no synthesis: left, left, right, right.
precision mediump float;
uniform sampler2D cameraTex;
varying vec2 vTextureCoord;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    float side = tile.y;
    gl_FragColor = texture2D(cameraTex, vec2(side * 0.5 + uv.x * 0.5, uv.y));
}
