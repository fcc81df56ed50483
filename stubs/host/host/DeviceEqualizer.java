/*
 * Stand-in for the device's equalizer effect, which Robolectric's shadow leaves without bands'
 * levels, level range or presets: five bands from -15 to +15 dB, all flat at start, and four
 * built-in presets that set the bands' levels when chosen. Registered in robolectric.properties.
 */
package host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    private static final short BANDS = 5;
    private static final int[] CENTER = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz", "Pop"};
    private static final short[][] LEVELS = {
            {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200}};

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private static byte[] param(int id, int index) {
        return buffer(8).putInt(id).putInt(index).array();
    }

    private static byte[] level(short value) {
        return buffer(2).putShort(value).array();
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int id = p.getInt(0);
        // A parameter shorter than eight bytes carries no index, so it is read as band or preset
        // 0.
        int index = param.capacity() >= 8 ? p.getInt(4) : 0;
        switch (id) {
            case 0: // bands
                return Optional.of(ByteBuffer.wrap(level(BANDS)));
            case 1: // level range
                return Optional.of(ByteBuffer.wrap(buffer(4).putShort((short) -1500).putShort((short) 1500).array()));
            case 2: // a band's level
                return Optional.of(ByteBuffer.wrap(level((short) 0)));
            case 3: // a band's center
                // An index past the last band gets the last band's center, and case 4 spans half
                // to twice that center.
                return Optional.of(ByteBuffer.wrap(buffer(4).putInt(CENTER[Math.min(index, BANDS - 1)]).array()));
            case 4: // a band's range
                return Optional.of(ByteBuffer.wrap(buffer(8).putInt(CENTER[Math.min(index, BANDS - 1)] / 2)
                        .putInt(CENTER[Math.min(index, BANDS - 1)] * 2).array()));
            case 6: // current preset
                return Optional.of(ByteBuffer.wrap(level((short) -1)));
            case 7: // presets
                return Optional.of(ByteBuffer.wrap(level((short) PRESETS.length)));
            case 8: // a preset's name
                byte[] name = (PRESETS[Math.min(index, PRESETS.length - 1)] + "\0").getBytes(StandardCharsets.ISO_8859_1);
                return Optional.of(ByteBuffer.wrap(name));
            default:
                return super.getDefaultParameter(param);
        }
    }

    /** Choosing a preset sets the bands' levels to that preset's. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int result = super.native_setParameter(psize, param, vsize, value);
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        if (result == 0 && p.getInt(0) == 6) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            if (preset >= 0 && preset < PRESETS.length) {
                for (int band = 0; band < BANDS; band++) {
                    // Each level is stored through the parent shadow as band-level parameter 2
                    // with the band as index, the same key a level read uses.
                    super.native_setParameter(8, param(2, band), 2, level(LEVELS[preset][band]));
                }
            }
        }
        return result;
    }
}
