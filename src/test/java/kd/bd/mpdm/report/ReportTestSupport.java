package kd.bd.mpdm.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.DataStore;
import kd.bos.report.host.ReportHost;

/**
 * Drives a report through the host as the console does, on the example data.
 */
public abstract class ReportTestSupport {

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    protected final ReportHost host = new ReportHost(new PrintStream(screen, true, StandardCharsets.UTF_8));

    @BeforeAll
    static void loadData() throws Exception {
        DataStore.load(Path.of("example/data.json"));
    }

    /** Runs console commands and returns what they printed. */
    protected String run(String... commands) throws Throwable {
        screen.reset();
        for (String command : commands) {
            host.run(command);
        }
        return screen.toString(StandardCharsets.UTF_8);
    }

    /** A cell of the last query, row counted from 1. */
    protected Object cell(int row, String key) {
        return host.rows().get(row - 1).get(key);
    }

    /** The keys of the columns the last query shows, hidden ones left out. */
    protected List<String> shownColumns() {
        return host.columns().stream().filter(c -> !c.isHide()).map(ReportColumn::getFieldKey)
                .collect(Collectors.toList());
    }
}
