// Stand-in for the host's swim.concurrent.Stage (the host can't be had here): the executor that the
// host hands to a store factory.
package swim.concurrent;

import java.util.concurrent.Executor;

public interface Stage extends Executor {
}
