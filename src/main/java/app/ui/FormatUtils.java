/*
 * Static helpers that turn byte counts, millisecond durations and second strings into display
 * text. Locale.ROOT fixes the decimal point and digits whatever the device language is.
 */
package app.ui;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

//显示用格式化工具
public abstract class FormatUtils {
    /**
     * A minute-precision timestamp pattern; none of the methods below use it.
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    //字节数改成可读字符串
    public static String formatBytes(Long bytes) {
        if (bytes == null) return "未读取";
        long value = bytes;
        // Thresholds are binary: 1536 bytes gives 1536 / 1024 = 1.5, printed as "1.5 KiB".
        if (value < 1024L) return value + " B";
        if (value < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KiB", value / 1024D);
        if (value < 1024L * 1024L * 1024L) return String.format(Locale.ROOT, "%.2f MiB", value / 1048576D);
        return String.format(Locale.ROOT, "%.2f GiB", value / 1073741824D);
    }

    //毫秒改成 时:分:秒
    public static String formatDuration(long millis) {
        // Negative inputs clamp to zero; partial seconds are truncated.
        long seconds = Math.max(0, millis) / 1000L;
        // 3723000 ms gives 3723 s, shown as "01:02:03"; hours do not wrap, so 100 hours prints as
        // "100:00:00".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    //读秒字符串
    public static String formatSeconds(String seconds) {
        if (seconds == null || seconds.isEmpty()) return "未提供";
        try {
            long value = Long.parseLong(seconds);
            if (value < 60) return value + " 秒";
            if (value < 3600) return value / 60 + " 分钟";
            // 3700 gives "1 小时 1 分钟", while 3630 leaves 30 s, under a minute, so just "1 小时"; text
            // that is not a number is returned unchanged.
            return value / 3600 + " 小时" + (value % 3600 < 60
                    ? ""
                    : " " + value % 3600 / 60 + " 分钟");
        } catch (NumberFormatException ignored) {
            return seconds;
        }
    }

    //每秒字节数
    public static String formatSpeed(Double bytesPerSecond) {
        if (bytesPerSecond == null) return "—";
        // Rounds to the nearest whole byte before formatting, so 1536.4 becomes "1.5 KiB/s".
        return formatBytes(Math.round(bytesPerSecond)) + "/s";
    }
}
