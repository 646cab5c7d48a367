// Stand-in for the host platform's algorithm entry point.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    // The key only names the job on the host platform; it is ignored here.
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
