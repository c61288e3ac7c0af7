/*
 * Stand-in for the phone's print service, which Robolectric lacks: a shadow of PrintManager
 * (final, so it can't be subclassed) that keeps each job the app hands to print() (job name,
 * document adapter, attributes) so that it can be read back. robolectric.properties registers it
 * for the start and the tests.
 */
package standin;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintServiceStandIn {
    /** One print job as the service received it. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    public final List<Job> jobs = new ArrayList<>();

    /** Queues the job; the phone's PrintJob handle has no public constructor, so none is returned. */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
