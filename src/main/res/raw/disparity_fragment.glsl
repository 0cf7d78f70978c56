// The disparity estimate, scaled by uGain, as grey in all four views of the 2x2 grid; at gain 1 a
// disparity of a quarter of the view width shows white.
precision mediump float;
uniform sampler2D disparityTex;
uniform float uGain;
varying vec2 vTextureCoord;

void main() {
    vec2 uv = fract(vTextureCoord * 2.0);
    float disparity = clamp(texture2D(disparityTex, uv).r * uGain * 4.0, 0.0, 1.0);
    gl_FragColor = vec4(vec3(disparity), 1.0);
}
