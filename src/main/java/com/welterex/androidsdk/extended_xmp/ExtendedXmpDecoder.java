/*
 * Reads XMP metadata from a JPEG stream in two stages. It first walks the marker segments up to
 * the start of scan and keeps only APP1 segments as JpegSection objects. It then looks in those
 * for a standard XMP packet and, when asked, for extended XMP chunks. Chunks are joined per GUID,
 * checked against the MD5 hex digest given by xmpNote:HasExtendedXMP in the standard packet,
 * parsed, and their properties copied into the standard XMPMeta. Null comes back when the segment
 * walk fails or no standard packet parses, while malformed extended chunks throw instead.
 */
package com.welterex.androidsdk.extended_xmp;

import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.properties.XMPPropertyInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ExtendedXmpDecoder {

    public XMPMeta extractXMPMeta(final InputStream inputStream, boolean readExtendedXMP) {
        // Read from stream until the start of the actual JPEG data. This will parse all metadata
        // sections so that they are easier to extract.
        ArrayList<JpegSection> sections = null;
        // sections stays null unless the walk ends at end of stream or at the start-of-scan
        // marker. Every other exit leaves it null, so the method returns null: a missing SOI, a
        // non-0xff byte where a marker should be, truncated length bytes, or a length below 2.
        try {
            // Parse metadata sections from JPEG. The file must start with the SOI marker.
            if (inputStream.read() == 0xff && inputStream.read() == 0xd8) {
                ArrayList<JpegSection> parsedSections = new ArrayList<>();
                while (true) {
                    int markerPrefix = inputStream.read();
                    if (markerPrefix == -1) {
                        // End of stream
                        sections = parsedSections;
                        break;
                    }
                    if (markerPrefix != 0xff) {
                        // Not a valid marker
                        break;
                    }
                    // Skip any fill bytes
                    int marker;
                    // Example: the bytes ff ff e1 read as one APP1 marker, since each extra 0xff
                    // before the marker code is consumed here.
                    do {
                        marker = inputStream.read();
                    } while (marker == 0xff);
                    if (marker == -1) {
                        break;
                    }
                    if (marker == 0xda) {
                        // Start of scan: image data follows, no more metadata sections
                        sections = parsedSections;
                        break;
                    }
                    int lengthHigh = inputStream.read();
                    int lengthLow = inputStream.read();
                    if (lengthHigh == -1 || lengthLow == -1) {
                        break;
                    }
                    // The segment length includes the two length bytes
                    int length = lengthHigh << 8 | lengthLow;
                    if (length < 2) {
                        break;
                    }
                    // Only APP1 payloads are kept, since both XMP forms live there. Every other
                    // segment is skipped over by its length so the next read lands on the
                    // following marker.
                    if (marker == 0xe1) {
                        JpegSection section = new JpegSection();
                        section.marker = marker;
                        section.length = length;
                        section.data = new byte[length - 2];
                        // DataInputStream adds no buffering, so wrapping the same stream afresh
                        // for each segment does not lose bytes between iterations.
                        new DataInputStream(inputStream).readFully(section.data);
                        parsedSections.add(section);
                    } else {
                        new DataInputStream(inputStream).skipBytes(length - 2);
                    }
                }
            }
        } catch (IOException e) {
            Log.d("ExtendedXmpDecoder", "Could not parse file.", e);
            // Could not parse image file.
            sections = null;
        }
        if (sections == null) {
            return null;
        }

        TreeMap<String, ByteArrayOutputStream> extendedXMPByGUID = new TreeMap<>();
        int extendedXMPLength = -1;

        // First decode regular XMP
        XMPMeta decodedXmp = null;
        for (JpegSection section : sections) {
            boolean hasStandardXMPPrefix = false;
            // The 29-byte prefix is the standard XMP namespace with its terminating zero byte, and
            // the packet starts right after it at index 29.
            if (section.data.length >= 29) {
                try {
                    byte[] prefix = new byte[29];
                    System.arraycopy(section.data, 0, prefix, 0, 29);
                    hasStandardXMPPrefix = new String(prefix, "UTF-8").equals("http://ns.adobe.com/xap/1.0/\0");
                } catch (UnsupportedEncodingException e) {
                    hasStandardXMPPrefix = false;
                }
            }
            if (hasStandardXMPPrefix) {
                // Strip the trailing packet wrapper: the XMP ends at the last '>' that does not
                // close a processing instruction.
                final byte[] data = section.data;
                // Example: a payload ending in "</x:xmpmeta>\n<?xpacket end='w'?>" skips the final
                // '>' because it follows '?', and stops at the '>' of "</x:xmpmeta>". end is then
                // one past it, so the copy excludes the closing packet wrapper. If no such '>' is
                // found, everything after the prefix is used.
                int end = data.length - 1;
                while (true) {
                    if (end < 1) {
                        end = data.length;
                        break;
                    }
                    if (data[end] == '>' && data[end - 1] != '?') {
                        end++;
                        break;
                    }
                    end--;
                }
                final int xmpLength = end - 29;
                final byte[] xmpPacketBuf = new byte[xmpLength];
                System.arraycopy(section.data, 29, xmpPacketBuf, 0, xmpLength);
                try {
                    // A later APP1 section that parses replaces an earlier result, while one that
                    // fails to parse leaves the previous value in place.
                    decodedXmp = XMPMetaFactory.parseFromBuffer(xmpPacketBuf);
                } catch (XMPException e) {
                    // Parsing error, ignore.
                    Log.d("ExtendedXmpDecoder", "XMP parse error", e);
                }
            }

            // Decode extended XMP
            if (!readExtendedXMP) {
                continue;
            }
            boolean hasExtendedXMPPrefix = false;
            if (section.data.length >= 35) {
                try {
                    byte[] prefix = new byte[35];
                    System.arraycopy(section.data, 0, prefix, 0, 35);
                    hasExtendedXMPPrefix = new String(prefix, "UTF-8").equals("http://ns.adobe.com/xmp/extension/\0");
                } catch (UnsupportedEncodingException e) {
                    hasExtendedXMPPrefix = false;
                }
            }
            if (hasExtendedXMPPrefix) {

                // The JPEG might be separated into multiple sections, each containing a part
                // of the extended XMP. The parts must be combined together to get the entire
                // extended XMP block for further processing.
                byte[] guidBytes = new byte[32];
                // Chunk layout after the 35-byte prefix is 32 GUID bytes, then the full extended
                // length and this chunk's offset, each a 4-byte big-endian int as ByteBuffer reads
                // by default.
                System.arraycopy(section.data, 35, guidBytes, 0, 32);
                String guid = new String(guidBytes);
                final int length = ByteBuffer.wrap(section.data, 67, 4).getInt();
                if (length < 1) {
                    throw new IllegalStateException();
                }
                // One length is tracked across every chunk regardless of GUID, so chunks from two
                // GUIDs with different totals throw.
                if (extendedXMPLength == -1) {
                    extendedXMPLength = length;
                } else if (extendedXMPLength != length) {
                    throw new IllegalStateException("Every section must agree on total length");
                }

                final int offset = ByteBuffer.wrap(section.data, 71, 4).getInt();
                if (!extendedXMPByGUID.containsKey(guid)) {
                    extendedXMPByGUID.put(guid,
                            new ByteArrayOutputStream(length));
                }
                final ByteArrayOutputStream extendedXMPSection =
                        extendedXMPByGUID.get(guid);
                // Chunks must arrive in order, because each offset has to equal the bytes already
                // gathered for its GUID. For example, a first chunk at offset 0 carrying 1000 data
                // bytes means the next must say 1000.
                if (extendedXMPSection.size() != offset) {
                    throw new IllegalStateException();
                }

                // Section layout: 35-byte namespace, 32-byte GUID, 4-byte full length,
                // 4-byte offset, then the extended XMP data.
                final int extendedXMPDataOffset = 35 + 32 + 4 + 4;
                // section.length minus the two length bytes equals data.length, so this writes
                // everything after the 75-byte header.
                extendedXMPSection.write(section.data, extendedXMPDataOffset,
                        section.length - extendedXMPDataOffset - 2 /* length field */);
            }
        }
        // Extended chunks are dropped when no standard packet parsed, since the expected digest is
        // read from it.
        if (decodedXmp == null) {
            // No XMP or extended XMP data
            return null;
        }

        // Combine the extended sections into a single XMPMeta object
        for (Map.Entry<String, ByteArrayOutputStream> entry : extendedXMPByGUID.entrySet()) {
            final byte[] extendedXMP = entry.getValue().toByteArray();
            try {
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                byte[] digest = md5.digest(extendedXMP);
                String digestFromJPEG = decodedXmp.getPropertyString(
                        "http://ns.adobe.com/xmp/note/", "xmpNote:HasExtendedXMP");

                // The stored digest is a hex string, and an odd count of digits gets a leading
                // zero so the pairs line up. For example, "a3f" becomes "0a3f" and yields bytes
                // 0x0a 0x3f. Arrays.equals then needs both the length and every byte to match the
                // 16-byte MD5 result.
                if (digestFromJPEG.length() % 2 != 0) {
                    digestFromJPEG = "0" + digestFromJPEG;
                }
                byte[] digestJPG = new byte[digestFromJPEG.length() / 2];
                for (int i = 0; i < digestJPG.length; i++) {
                    digestJPG[i] = (byte) Integer.parseInt(digestFromJPEG.substring(2 * i, 2 * i + 2), 16);
                }
                if (!Arrays.equals(digest, digestJPG)) {
                    throw new IllegalStateException();
                }
                final XMPMeta extendedMeta = XMPMetaFactory.parseFromBuffer(extendedXMP);

                Iterator iterator = extendedMeta.iterator();
                while (iterator.hasNext()) {
                    XMPPropertyInfo info = (XMPPropertyInfo) iterator.next();
                    // Entries without a path are skipped. Each remaining property is copied with
                    // its options, overwriting a same-named property in the standard packet.
                    if (info.getPath() == null) {
                        continue;
                    }
                    decodedXmp.setProperty(info.getNamespace(), info.getPath(), info.getValue(), info.getOptions());
                }
                // The digest property is removed once its extended data has been merged.
                decodedXmp.deleteProperty("http://ns.adobe.com/xmp/note/", "xmpNote:HasExtendedXMP");
            } catch (XMPException e) {
                throw new RuntimeException(e);
            }
        }

        return decodedXmp;
    }

}
