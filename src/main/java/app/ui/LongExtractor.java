/*
 * Long key extractor: type 0 reads a File's last-modified time (0 if it is missing), and any other
 * type reads a PollableFd's lastPoll.
 */
package app.ui;

import com.lanroren.android.PollableFd;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongExtractor implements ToLongFunction {
    public final int type;

    public LongExtractor(int type) {
        this.type = type;
    }

    @Override
    public final long applyAsLong(Object proxy) {
        return switch (type) {
            default -> ((PollableFd) proxy).lastPoll;
            case 0 -> ((File) proxy).lastModified();
        };
    }
}
