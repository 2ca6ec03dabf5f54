/*
 * Lists CPU architectures with integer codes 0 to 5. fromValue maps a code back to its constant
 * and returns NONE for any code not in the list.
 */
package crashreport;

public enum CpuArchitecture {
    ARM32(0),
    ARM64(1),
    X86(2),
    X86_64(3),
    RISCV64(4),
    NONE(5);

    private final int value;

    private CpuArchitecture(int value) {
        this.value = value;
    }

    public static CpuArchitecture[] allValues() {
        return new CpuArchitecture[]{ARM32, ARM64, X86, X86_64, RISCV64, NONE};
    }

    public static CpuArchitecture fromValue(int value) {
        for (CpuArchitecture v : values()) if (v.value == value) return v;
        return NONE;
    }
}
