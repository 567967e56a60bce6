/*
 * STAND-IN for the native cpufeatures library behind CpuFeatures (a Robolectric shadow): it
 * answers from this machine's processor.
 */
package natives;

import cz.dorvezo.libsoftphone.hardware.CpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Answers the cpufeatures queries from the host machine: the processor count, a family chosen from
 * the os.arch property, and feature bits from flags found in /proc/cpuinfo, which are all 0 when
 * that file can't be read.
 */
@Implements(CpuFeatures.class)
public class ShadowCpuFeatures {

    private static final int FAMILY_X86 = 2;
    private static final int FAMILY_ARM64 = 4;
    private static final int FAMILY_X86_64 = 5;

    @Implementation
    public static int getCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Implementation
    public static int getFamily() {
        final String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        return arch.equals("aarch64") ? FAMILY_ARM64 : arch.startsWith("arm") ? CpuFeatures.FAMILY_ARM
               : arch.equals("amd64") || arch.equals("x86_64") ? FAMILY_X86_64 : FAMILY_X86;
    }

    /**
     * ARM: NEON (4); ARM64: FP (1), ASIMD (2); x86: SSSE3 (1), POPCNT (2), MOVBE (4).
     */
    @Implementation
    public static int getFeatures() {
        final String cpu = cpuinfo();
        switch (getFamily()) {
            case CpuFeatures.FAMILY_ARM:
                return has(cpu, "neon") ? CpuFeatures.ARM_FEATURE_NEON : 0;
            case FAMILY_ARM64:
                return (has(cpu, "fp") ? 1 : 0) | (has(cpu, "asimd") ? 2 : 0);
            default:
                return (has(cpu, "ssse3") ? 1 : 0) | (has(cpu, "popcnt") ? 2 : 0) | (has(cpu, "movbe") ? 4 : 0);
        }
    }

    private static boolean has(String cpuinfo, String flag) {
        return cpuinfo.matches("(?s).*[ \\t:]" + flag + "([ \\t].*|\\n.*|$)");
    }

    private static String cpuinfo() {
        try {
            return new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")), StandardCharsets.UTF_8);
        } catch (Exception x) {
            return "";
        }
    }
}
