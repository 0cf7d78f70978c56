/*
 * Checks how MultiviewImageDecoder types and decodes multiview photos under Robolectric, using
 * test images built by TestPhotos. Layout and MPO files are typed by their names, decoded within a
 * pixel budget, and also read through a content URI whose stream reports nothing available. H4V
 * binary and XMP JPEGs are typed and decoded from bytes. They are then given a newer major
 * version, after which both calls must return null. Files that typeOf writes to the cache
 * directory carry over to later steps of the same test.
 */
package com.welterex.androidsdk.photoformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.welterex.androidsdk.extended_xmp.ExtendedXmpDecoder;
import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegEncoder;
import com.welterex.androidsdk.layoutformats.TwoByOneDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class MultiviewImageDecoderTest {
    private static final String NS = "http://ns.welterex.com/photos/1.0/image/";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MultiviewImageDecoder mDecoder = MultiviewImageDecoder.getDefault();

    /**
     * Writes the bytes under the given name in the cache directory and types the file URI. The
     * file stays there, which is why the decode of a_2X1.jpeg further down can read it.
     */
    private MultiviewFileType typeOf(String name, byte[] data) throws Exception {
        return mDecoder.getFileType(mContext, Uri.fromFile(TestPhotos.write(mContext.getCacheDir(), name, data)));
    }

    @Test
    public void layoutsAndMpoAreTakenByNameAndRescaledWithinBounds() throws Exception {
        byte[] pair = TestPhotos.stereoJpeg(64, 48);
        // Every name types the same two-view JPEG, so only the name decides. A _2X1 tag and .jps
        // give two views, and _2x2 on a .png gives four. A tag on a .gif, a tag after the
        // extension and a bare .jpg all give null.
        assertEquals(MultiviewFileType.TWO_BY_ONE, typeOf("a_2X1.jpeg", pair));
        assertEquals(MultiviewFileType.TWO_BY_ONE, typeOf("b.jps", pair));
        assertNull(typeOf("c_2x1.gif", pair));
        assertEquals(MultiviewFileType.TWO_BY_TWO, typeOf("d_2x2.png", pair));
        assertNull(typeOf("e.jps_2x2", pair));
        assertNull(typeOf("f.jpg", pair));

        // Each view is 64 x 48, or 3072 pixels, so a budget of 1000 forces a shrink that keeps
        // about 4:3. For example, 36 x 27 (972 pixels) would pass both checks.
        MultiviewImage views = mDecoder.decode(mContext, Uri.fromFile(new File(mContext.getCacheDir(), "a_2X1.jpeg")), 1000);
        assertEquals(2, views.getViewPoints().size());
        for (ViewPoint view : views.getViewPoints()) {
            Bitmap albedo = view.getAlbedo();
            assertTrue(albedo.getWidth() * albedo.getHeight() <= 1000);
            assertEquals(4f / 3, (float) albedo.getWidth() / albedo.getHeight(), 0.1f);
        }
        // A content stream that reports nothing available, holding a JPEG with a 20 KB APP1
        // (an EXIF thumbnail, say) that the bounds decode reads through.
        byte[] exifPair = new byte[pair.length + 20004];
        // After the SOI, splices in an APP1 marker, a length of 20002 (its own 2 bytes plus 20000
        // zeros) and the zero payload, then the rest of the JPEG. 2 + 2 + 20000 is the 20004 extra
        // bytes allocated.
        ByteBuffer.wrap(exifPair).put(pair, 0, 2).putShort((short) 0xffe1).putShort((short) 20002)
                .put(new byte[20000]).put(pair, 2, pair.length - 2);
        Uri content = Uri.parse("content://media/external/images/media/1");
        // Because available() returns 0, the decoder must keep reading to the end of the stream
        // rather than rely on it.
        Shadows.shadowOf(mContext.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(exifPair) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        assertEquals(2, new TwoByOneDecoder().unsafeDecode(mContext, content, 1000, ImageLayoutType.TWO_BY_ONE)
                .getViewPoints().size());

        Bitmap small = TestPhotos.pattern(8, 6, 0);
        // 8 x 6 is 48 pixels, so a budget of 0 or of exactly 48 must give back the very same
        // bitmap object.
        assertSame(small, BitmapUtil.rescaleForResolution(small, 0));
        assertSame(small, BitmapUtil.rescaleForResolution(small, 48));

        // Two JPEGs, each starting in its own 4 KB chunk, make a two-view MPO; one JPEG does not.
        byte[] first = TestPhotos.jpeg(TestPhotos.pattern(160, 120, 0));
        byte[] second = TestPhotos.jpeg(TestPhotos.pattern(160, 120, 4));
        // A single JPEG named .MPO is still typed MPO by its name, though decoding it as MPO gives
        // null below.
        assertEquals(MultiviewFileType.MPO, typeOf("g.MPO", first));
        MultiviewImage mpo = new MPODecoder().decode(ByteBuffer.allocate(first.length + second.length)
                .put(first).put(second).array(), 2000);
        assertEquals(2, mpo.getViewPoints().size());
        // The second view is placed at x = 1, and the 160 x 120 views are shrunk to fit the
        // 2000-pixel budget.
        assertEquals(1f, mpo.getViewPoints().get(1).getLocation().x, 0f);
        Bitmap albedo = mpo.getViewPoints().get(0).getAlbedo();
        assertTrue(albedo.getWidth() * albedo.getHeight() <= 2000);
        assertNull(new MPODecoder().decode(first));
    }

    @Test
    public void h4vBinaryRoundTripsAndNewerMajorVersionIsRejected() {
        MultiviewImage image = new MultiviewImage();
        image.getViewPoints().add(new ViewPoint(TestPhotos.pattern(40, 30, 0), TestPhotos.pattern(40, 30, 9), 0, 0));
        image.getViewPoints().add(new ViewPoint(TestPhotos.pattern(40, 30, 4), TestPhotos.pattern(40, 30, 2), 1, 0));
        image.setGain(2f);
        image.setConvergence(0.25f);
        byte[] bytes = new H4vBinaryJpegEncoder().encode(image);

        assertEquals(MultiviewFileType.H4V_BINARY, mDecoder.getFileType(bytes));
        MultiviewImage decoded = mDecoder.decode(bytes);
        assertEquals(2, decoded.getViewPoints().size());
        assertEquals(1f, decoded.getViewPoints().get(1).getLocation().x, 0f);
        assertEquals(40, decoded.getViewPoints().get(1).getAlbedo().getWidth());
        assertNotNull(decoded.getViewPoints().get(1).getDisparity());
        assertEquals(2f, decoded.getGain(), 0f);
        assertEquals(0.25f, decoded.getConvergence(), 0f);

        // The trailer starts with the field count, then the major version field (id, length, value).
        int trailerStart = bytes.length - ByteBuffer.wrap(bytes, bytes.length - 6, 4).getInt();
        ByteBuffer.wrap(bytes).putInt(trailerStart + 12, 5);
        assertNull(mDecoder.getFileType(bytes));
        assertNull(mDecoder.decode(bytes));
        assertNull(mDecoder.getFileType(TestPhotos.jpeg(TestPhotos.pattern(40, 30, 0))));
    }

    /**
     * Writes one APP1 segment: FF E1, then a big-endian 16-bit length that counts its own 2 bytes
     * and every part. The parts must therefore total at most 65533 bytes.
     */
    private static void app1(ByteArrayOutputStream out, byte[]... parts) {
        int length = 2;
        for (byte[] part : parts) {
            length += part.length;
        }
        out.write(0xff);
        out.write(0xe1);
        out.write(length >> 8);
        out.write(length & 0xff);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
    }

    /** A JPEG whose XMP holds the version and gain, and whose extended XMP holds the right view. */
    private static byte[] xmpJpeg(int majorVersion) throws Exception {
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NS, "LImage");
        SerializeOptions bare = new SerializeOptions().setOmitPacketWrapper(true);
        XMPMeta extended = XMPMetaFactory.create();
        extended.setPropertyBase64(NS, "LImage:RightAlbedo", TestPhotos.jpeg(TestPhotos.pattern(40, 30, 4)));
        byte[] extendedBytes = XMPMetaFactory.serializeToBuffer(extended, bare);
        // The MD5 of the serialised extension, as 32 uppercase hex digits, ties the main XMP to
        // its extension: HasExtendedXMP names it and the extension segment repeats it.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(extendedBytes)) {
            md5.append(String.format("%02X", b));
        }

        XMPMeta main = XMPMetaFactory.create();
        main.setPropertyInteger(NS, "LImage:MajorVersion", majorVersion);
        main.setPropertyInteger(NS, "LImage:MinorVersion", 0);
        main.setPropertyDouble(NS, "LImage:Gain", 1.5);
        main.setProperty("http://ns.adobe.com/xmp/note/", "xmpNote:HasExtendedXMP", md5.toString());

        byte[] left = TestPhotos.jpeg(TestPhotos.pattern(40, 30, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(left, 0, 2);
        app1(out, "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.UTF_8),
                XMPMetaFactory.serializeToBuffer(main, bare));
        // Extended XMP segment: header, the 32-digit GUID, then full length and offset 0 as 4-byte
        // big-endian ints, then all the data in one chunk.
        app1(out, "http://ns.adobe.com/xmp/extension/\0".getBytes(StandardCharsets.UTF_8),
                md5.toString().getBytes(StandardCharsets.UTF_8),
                ByteBuffer.allocate(8).putInt(extendedBytes.length).putInt(0).array(), extendedBytes);
        out.write(left, 2, left.length - 2);
        return out.toByteArray();
    }

    @Test
    public void xmpJpegReadsExtendedXmpAndRejectsNewerMajorVersion() throws Exception {
        // Major version 2 is read. The left view comes from the JPEG itself and the 40-wide right
        // view from the extended XMP.
        byte[] bytes = xmpJpeg(2);
        assertEquals(MultiviewFileType.H4V_XMP, mDecoder.getFileType(bytes));
        MultiviewImage decoded = mDecoder.decode(bytes);
        assertEquals(2, decoded.getViewPoints().size());
        assertEquals(40, decoded.getViewPoints().get(1).getAlbedo().getWidth());
        assertEquals(1.5f, decoded.getGain(), 0f);
        // A stream that moves at most 100 bytes per read or skip, as a pipe may.
        FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 100));
            }
        };
        // The reader must loop over short reads and skips to reach the XMP segments through this
        // stream.
        assertEquals(1.5, new ExtendedXmpDecoder().extractXMPMeta(trickle, true).getPropertyDouble(NS, "LImage:Gain"), 0);

        bytes = xmpJpeg(3);
        assertNull(mDecoder.getFileType(bytes));
        assertNull(mDecoder.decode(bytes));
    }
}
