/*
 * Collects devtools classpath change sets from events and hands them out in batches. A caller
 * drains them with getChangedFilesAndClear and may then call requestRestart. The event thread and
 * the draining thread both lock on the changedFiles set.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.devtools.classpath.ClassPathChangedEvent;
import org.springframework.boot.devtools.filewatch.ChangedFiles;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

/**
 * 收集devtools检测到的classpath文件变动(变动本身不再触发重启，见DevToolsAutoConfiguration)，
 * 由 /devtools/restart 取出并请求热重启。
 */
public class ClassPathChangedFilesContainer implements ApplicationListener<ClassPathChangedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ClassPathChangedFilesContainer.class);

    private final ApplicationContext applicationContext;

    /**
     * Keeps change sets in first-seen order and drops duplicates. It also serves as the lock for
     * every access.
     */
    private final Set<ChangedFiles> changedFiles = new LinkedHashSet<>();

    public ClassPathChangedFilesContainer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ClassPathChangedEvent event) {
        synchronized (changedFiles) {
            changedFiles.addAll(event.getChangeSet());
        }
    }

    /**
     * 取出至今收集到的变动并清空。
     */
    public Set<ChangedFiles> getChangedFilesAndClear() {
        synchronized (changedFiles) {
            // A copy is returned so later events do not alter the caller's batch. Copying and
            // clearing under the same lock means no change set slips in between and gets lost.
            Set<ChangedFiles> result = new LinkedHashSet<>(changedFiles);
            changedFiles.clear();
            return result;
        }
    }

    /**
     * The argument is only logged. The restart goes through the devtools Restarter singleton
     * whatever the set holds.
     */
    public void requestRestart(Set<?> changedFilesSet) {
        logger.info("hot restart {} with changed files: {}", applicationContext.getId(), changedFilesSet);
        Restarter.getInstance().restart();
    }
}
