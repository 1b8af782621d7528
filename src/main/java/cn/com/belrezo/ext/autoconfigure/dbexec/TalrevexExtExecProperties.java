package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from talrevex.ext.exec.*. asyncProfilerCommand stays null when unset, and then new File(null)
 * in the endpoint throws NullPointerException.
 */
@ConfigurationProperties(prefix = "talrevex.ext.exec")
public class TalrevexExtExecProperties {
    private String asyncProfilerCommand;

    public String getAsyncProfilerCommand() {
        return asyncProfilerCommand;
    }

    public void setAsyncProfilerCommand(String asyncProfilerCommand) {
        this.asyncProfilerCommand = asyncProfilerCommand;
    }
}
