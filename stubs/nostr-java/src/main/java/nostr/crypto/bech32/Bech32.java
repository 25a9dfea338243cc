// Stand-in for the nostr-java library (nostr.crypto.bech32): see the README's stubs section.
// BIP-173 bech32 (not bech32m), as NIP-19 uses it for npub and nsec.
package nostr.crypto.bech32;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.Locale;

public final class Bech32 {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    private Bech32() {
    }

    /** Bech32 of the hex-encoded data under the given prefix, e.g. an npub of a 64-hex public key. */
    public static String toBech32(Bech32Prefix hrp, String hex) {
        return encode(hrp.getCode(), HexFormat.of().parseHex(hex));
    }

    /** Lowercase hex of the data of a bech32 string; throws on a bad checksum or character. */
    public static String fromBech32(String bech32) {
        return HexFormat.of().formatHex(decode(bech32));
    }

    static String encode(String hrp, byte[] data) {
        byte[] values = convertBits(data, 8, 5, true);
        byte[] withChecksum = new byte[values.length + 6];
        System.arraycopy(values, 0, withChecksum, 0, values.length);
        int mod = polymod(hrpExpand(hrp), values, new byte[6]) ^ 1;
        for (int i = 0; i < 6; i++) {
            withChecksum[values.length + i] = (byte) ((mod >>> (5 * (5 - i))) & 31);
        }
        StringBuilder sb = new StringBuilder(hrp).append('1');
        for (byte b : withChecksum) {
            sb.append(CHARSET.charAt(b));
        }
        return sb.toString();
    }

    static byte[] decode(String bech32) {
        if (bech32 == null) {
            throw new IllegalArgumentException("bech32 string is null");
        }
        if (!bech32.equals(bech32.toLowerCase(Locale.ROOT)) && !bech32.equals(bech32.toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException("bech32 string mixes cases");
        }
        String s = bech32.toLowerCase(Locale.ROOT);
        int sep = s.lastIndexOf('1');
        if (sep < 1 || sep + 7 > s.length()) {
            throw new IllegalArgumentException("bech32 separator misplaced");
        }
        String hrp = s.substring(0, sep);
        byte[] values = new byte[s.length() - sep - 1];
        for (int i = 0; i < values.length; i++) {
            int v = CHARSET.indexOf(s.charAt(sep + 1 + i));
            if (v < 0) {
                throw new IllegalArgumentException("invalid bech32 character: " + s.charAt(sep + 1 + i));
            }
            values[i] = (byte) v;
        }
        if (polymod(hrpExpand(hrp), values, new byte[0]) != 1) {
            throw new IllegalArgumentException("invalid bech32 checksum");
        }
        byte[] payload = new byte[values.length - 6];
        System.arraycopy(values, 0, payload, 0, payload.length);
        return convertBits(payload, 5, 8, false);
    }

    private static byte[] hrpExpand(String hrp) {
        byte[] out = new byte[hrp.length() * 2 + 1];
        for (int i = 0; i < hrp.length(); i++) {
            out[i] = (byte) (hrp.charAt(i) >> 5);
            out[i + hrp.length() + 1] = (byte) (hrp.charAt(i) & 31);
        }
        return out;
    }

    private static int polymod(byte[]... parts) {
        int chk = 1;
        for (byte[] part : parts) {
            for (byte v : part) {
                int top = chk >>> 25;
                chk = ((chk & 0x1ffffff) << 5) ^ (v & 0xff);
                for (int i = 0; i < 5; i++) {
                    if (((top >>> i) & 1) != 0) {
                        chk ^= GENERATOR[i];
                    }
                }
            }
        }
        return chk;
    }

    private static byte[] convertBits(byte[] data, int from, int to, boolean pad) {
        int acc = 0;
        int bits = 0;
        int maxv = (1 << to) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            acc = (acc << from) | (b & 0xff);
            bits += from;
            while (bits >= to) {
                bits -= to;
                out.write((acc >>> bits) & maxv);
            }
        }
        if (pad) {
            if (bits > 0) {
                out.write((acc << (to - bits)) & maxv);
            }
        } else if (bits >= from || ((acc << (to - bits)) & maxv) != 0) {
            throw new IllegalArgumentException("invalid bech32 padding");
        }
        return out.toByteArray();
    }
}
