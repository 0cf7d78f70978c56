// Four views in a 2x2 grid (view 0 top left, 1 top right, 2 bottom left, 3 bottom right) from the
// side-by-side frame in cameraTex. The views stand at -1.5, -0.5, 0.5 and 1.5 baselines, where the
// left half is -0.5 and the right half 0.5. Each view takes the nearer half and shifts it by the
// disparity in disparityTex (a fraction of the view width, estimated for the left half) times
// the view's distance from that half and uGain.
precision mediump float;
uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float uGain;
varying vec2 vTextureCoord;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    float view = tile.y * 2.0 + tile.x;
    float position = view - 1.5;
    float side = step(0.0, position);
    float disparity = texture2D(disparityTex, uv).r;
    float x = clamp(uv.x + (position - (side - 0.5)) * disparity * uGain, 0.0, 1.0);
    gl_FragColor = texture2D(cameraTex, vec2(side * 0.5 + x * 0.5, uv.y));
}
