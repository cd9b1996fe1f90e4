/*
 * Loads a firmware image, runs an in-place XOR and byte-swap pass over it, then splits it into
 * consecutive segments that each start with a 64-byte little-endian header. The constructor works
 * in order: read all bytes, reject bad sizes, decode, then parse headers. A failure only clears
 * the valid flag, so callers check isValid before using segments. getDeviceFile picks the segment
 * whose module name matches a device's receiver or transmitter tag. All segments share the one
 * decoded buffer and record their offsets into it.
 */
package com.obterel.KX.manager.util;

import com.obterel.KX.manager.devices.Device;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class FWFile {
    private static final Logger LOG = Log.getLogger(FWFile.class);
    public static final String MODEL_NAME = "KE69X0 System";

    private byte[] _buf;
    private ByteBuffer _bb;
    private boolean _valid = true;
    private List<FileSegment> _fileSegs = new ArrayList<FWFile.FileSegment>();

    public FWFile(InputStream is) throws IOException {
        _buf = IOUtils.toByteArray(is);
        // At least 65 bytes are needed for one 64-byte header plus data. A length that is a
        // multiple of 4 keeps half even, so the pair swaps in memoryDecode stay inside the buffer.
        if (_buf.length < 65 || ((_buf.length % 4) != 0)) {
            _valid = false;

            return;
        }

        memoryDecode();
        // The buffer is wrapped only after decoding, so header reads see decoded bytes.
        // Little-endian order governs the three int fields.
        _bb = ByteBuffer.wrap(_buf);
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        parseHeaders();
    }

    public boolean isValid() {
        return _valid;
    }

    /**
     * Reads one header at the current position, checks it against the bytes left, then jumps to
     * the next 16-byte boundary after header plus data. Example: ecLength 100 gives length 164,
     * aligned to 176, so the next header starts 176 bytes on. One bad header marks the whole file
     * invalid but keeps the segments already added.
     */
    private void parseHeaders() {
        int remainLen = _buf.length;

        while (remainLen > 0) {
            int offset = _bb.position();
            FileSegment fs = new FileSegment(new FileHead(_bb), _buf, offset);
            if (!fs.validateHead(remainLen)) {
                _valid = false;

                return;
            }

            _fileSegs.add(fs);
            int nextOffset = fs.getOffset() + fs.getAlignedLength();
            remainLen -= fs.getAlignedLength();

            // Stops once the next offset reaches the buffer end, so a final segment that exactly
            // fills the file ends the loop.
            if (_bb.limit() > nextOffset) {
                _bb.position(nextOffset);
            } else {
                break;
            }
        }
    }

    /**
     * XORs 16-byte blocks against the key, then swaps bytes in pairs. Even bytes in the first half
     * trade with even bytes mirrored from the end; odd bytes trade with partners half the buffer
     * away.
     */
    private void memoryDecode() {
        int length = _buf.length;
        int half = length / 16;

        // 16-byte XOR key (placeholder)
        byte[] key = new byte[16];

        for (int j = 0; j < half; j += 16) {
            for (int i = 0; i < 16; i++) {
                _buf[j * 16 + i] ^= key[i];
            }
        }

        half = length / 2;

        // Example with 8 bytes (half 4): j=0 swaps 0 with 6 and 1 with 5, and j=2 swaps 2 with 4
        // and 3 with 7.
        for (int j = 0; j < half; j += 2) {
            byte temp = _buf[j];
            _buf[j] = _buf[length - 2 - j];
            _buf[length - 2 - j] = temp;

            temp = _buf[j + 1];
            _buf[j + 1] = _buf[half + j + 1];
            _buf[half + j + 1] = temp;
        }
    }

    /**
     * Matches by exact module name. Returns null when no segment carries the tag, including when
     * parsing produced no segments.
     */
    public FileSegment getDeviceFile(Device dev) {
        String tag = dev.isReceiver() ? "KE69X0R" : "KE69X0T";

        for (FileSegment fs : _fileSegs) {
            String moduleName = fs.getModuleName();

            if ((moduleName != null) && moduleName.equals(tag)) {
                return fs;
            }
        }

        return null;
    }

    /**
     * Views one segment inside the shared decoded buffer without copying. The offset is where its
     * header starts, and the length is the header plus ecLength data bytes.
     */
    public class FileSegment {
        private FileHead _head;
        private byte[] _base;
        private int _offset;
        private int _length;
        private int _alignedLength;

        public FileSegment(FileHead head, byte[] base, int offset) {
            _head = head;
            _base = base;
            _offset = offset;
            _length = _head.ecLength + FileHead.HEADSIZE;
            // Example: ecLength 10 gives length 74, which rounds up to 80.
            _alignedLength = (_length + 15) & (~15); // align to 16 bytes
        }

        public byte[] getBase() {
            return _base;
        }

        public int getOffset() {
            return _offset;
        }

        public int getLength() {
            return _length;
        }

        public FileHead getHead( ) {
            return _head;
        }

        public String getModelName() {
            if (_head != null) {
                return Utils.cstringToJava(_head.Model);
            }

            return null;
        }

        public String getModuleName() {
            if (_head != null) {
                return Utils.cstringToJava(_head.Module);
            }

            return null;
        }

        public String getVersion() {
            if (_head != null) {
                String res = Utils.cstringToJava(_head.FWVersion);

                if (res != null) {
                    return res.substring(1);
                }
            }

            return null;
        }

        /**
         * A header is accepted only when its model is MODEL_NAME, its data length is not negative
         * and its aligned segment fits in totalLen.
         */
        public boolean validateHead(int totalLen) {
            String mname = getModelName();

            if ((mname != null) && mname.equals(MODEL_NAME)) {
                if (_head.ecLength >= 0 && getAlignedLength() <= totalLen) {
                    return true;
                } else {
                    LOG.warn("Firmware file size error.");

                    return false;
                }
            }

            LOG.warn("Firmware file has an invalid header.");

            return false;
        }

        public int getAlignedLength() {
            return _alignedLength;
        }

        public void setAlignedLength(int alignedLength) {
            _alignedLength = alignedLength;
        }
    }

    class FileHead {
        public final static int HEADSIZE = 64;
        public byte[] Model;
        public byte[] Module;
        public byte[] FWVersion;
        public byte[] UPVersion;
        public int Length;
        public int checksum;
        public int ecLength;
        public byte[] reserved;
        public int offset;

        /**
         * Reads the 64 header bytes in field order from the buffer's current position and leaves
         * the position just past the header. The layout is two 16-byte names, two 8-byte versions,
         * three ints and 4 reserved bytes. ecLength, not Length, sets the segment size in
         * FileSegment.
         */
        public FileHead(ByteBuffer bb) {
            offset = bb.position();
            Model = new byte[16];
            bb.get(Model, 0, 16);
            Module = new byte[16];
            bb.get(Module, 0, 16);
            FWVersion = new byte[8];
            bb.get(FWVersion, 0, 8);
            UPVersion = new byte[8];
            bb.get(UPVersion, 0, 8);
            Length = bb.getInt();
            checksum = bb.getInt();
            ecLength = bb.getInt();
            reserved = new byte[4];
            bb.get(reserved, 0, 4);
        }
    }
}
