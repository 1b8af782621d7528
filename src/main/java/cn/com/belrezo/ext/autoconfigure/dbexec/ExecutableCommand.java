/*
 * Lists the fixed command templates the dbexec endpoint may run, each paired with the key clients
 * put in the request path. A lookup scans every constant and matches keys exactly and
 * case-sensitively, returning null when none matches.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

public enum ExecutableCommand {
    // ${vmid} 动态替换
    JSTAT_GCUTIL("jstat_gcutil", "jstat -gcutil ${vmid} 1000 10"),
    /**
     * Templates ending in "1000 10" sample every 1000 ms ten times, which gives about ten seconds
     * of output; templates without those arguments print once.
     */
    JSTAT_GC("jstat_gc", "jstat -gc ${vmid} 1000 10"),
    JSTAT_CLASS("jstat_class", "jstat -class ${vmid}"),
    JSTAT_COMPILER("jstat_compiler", "jstat -compiler ${vmid}"),

    JSTAT_GCCAPACITY("jstat_gccapacity", "jstat -gccapacity ${vmid} 1000 10"),
    JSTAT_GCCAUSE("jstat_gccause", "jstat -gccause ${vmid} 1000 10"),
    JSTAT_GCNEW("jstat_gcnew", "jstat -gcnew ${vmid} 1000 10"),
    JSTAT_GCNEWCAPACITY("jstat_gcnewcapacity", "jstat -gcnewcapacity ${vmid} 1000 10"),
    JSTAT_GCOLD("jstat_gcold", "jstat -gcold ${vmid} 1000 10"),
    JSTAT_GCOLDCAPACITY("jstat_gcoldcapacity", "jstat -gcoldcapacity ${vmid} 1000 10"),
    JSTAT_GCMETACAPACITY("jstat_gcmetacapacity", "jstat -gcmetacapacity ${vmid} 1000 10"),
    JSTAT_PRINTCOMPILATION("jstat_printcompilation", "jstat -printcompilation ${vmid} 1000 10"),

    JMAP_HISTO("jmap_histo", "jmap -histo ${vmid}");

    private String commandKey;
    private String command;


    ExecutableCommand(String commandKey, String command) {
        this.commandKey = commandKey;
        this.command = command;
    }

    /**
     * A null key returns null rather than throwing, because equals(null) is false for every stored
     * key.
     */
    public static ExecutableCommand get(String commandKey) {
        for (ExecutableCommand item : values()) {
            if (item.getCommandKey().equals(commandKey)) {
                return item;
            }
        }
        return null;
    }

    public static boolean contains(String commandKey) {
        // Reuses get's scan, so invoke's check followed by get walks the constants twice.
        return get(commandKey) != null;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public String getCommand() {
        return command;
    }
}
