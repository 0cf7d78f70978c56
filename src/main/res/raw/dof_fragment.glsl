// Depth of field pass (DofQuadRenderer): blurs each pixel over a disc that grows with the
// distance of its disparity from the convergence plane.
precision mediump float;

uniform sampler2D colorImage;
uniform sampler2D disparityImage;
uniform float textureWidth;
uniform float textureHeight;
uniform float screenWidth;
uniform float screenHeight;
uniform float blurMultiplier;
uniform float convergence;
uniform float gain;

varying vec2 vTextureCoord;

void main() {
    vec4 color = texture2D(colorImage, vTextureCoord);
    float disparity = texture2D(disparityImage, vTextureCoord).r;

    // Radius in colour texture pixels; one screen pixel is this many texture pixels.
    float radius = blurMultiplier * gain * abs(disparity + convergence) * 0.01 * textureWidth;
    float screenPixel = max(textureWidth / screenWidth, textureHeight / screenHeight);
    if (radius < screenPixel) {
        gl_FragColor = vec4(color.rgb, 1.0);
        return;
    }

    vec2 offset = vec2(radius / textureWidth, radius / textureHeight);
    vec4 sum = color;
    float weight = 1.0;
    for (int i = 0; i < 12; i++) {
        float angle = float(i) * 0.5235988;
        vec2 direction = vec2(cos(angle), sin(angle));
        sum += texture2D(colorImage, vTextureCoord + direction * offset);
        sum += texture2D(colorImage, vTextureCoord + direction * offset * 0.5);
        weight += 2.0;
    }
    gl_FragColor = vec4(sum.rgb / weight, 1.0);
}
