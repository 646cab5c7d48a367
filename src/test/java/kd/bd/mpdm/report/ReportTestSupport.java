package kd.bd.mpdm.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.DataStore;
import kd.bos.report.host.ReportHost;

/**
 * Drives a report through the host as the console does, on the example data.
 */
public abstract class ReportTestSupport {

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    protected final ReportHost host = new ReportHost(new PrintStream(screen, true, StandardCharsets.UTF_8));

    private static final Path DATA = Path.of("example/data.json");

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load(DATA);
    }

    /** Reloads the data without the rows of that bill, as if it were deleted after a query. */
    protected void delete(String entity, String billNo) throws Exception {
        ObjectNode root = (ObjectNode) new ObjectMapper().readTree(DATA.toFile());
        ArrayNode rows = (ArrayNode) root.path("tables").path(entity);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (billNo.equals(rows.get(i).path("billno").asText())) {
                rows.remove(i);
            }
        }
        Path file = Files.createTempFile("data", ".json");
        new ObjectMapper().writeValue(file.toFile(), root);
        DataStore.load(file);
        Files.delete(file);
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

    /** A column of the last query, values as they are. */
    protected List<Object> column(String key) {
        return host.rows().stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /** The keys of the columns the last query shows, hidden ones left out. */
    protected List<String> shownColumns() {
        return host.columns().stream().filter(c -> !c.isHide()).map(ReportColumn::getFieldKey)
                .collect(Collectors.toList());
    }
}
