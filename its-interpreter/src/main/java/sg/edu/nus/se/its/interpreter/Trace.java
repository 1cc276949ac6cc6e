package sg.edu.nus.se.its.interpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a run, one for each location executed, in order.
 */
public class Trace {

  private final List<TraceEntry> entries = new ArrayList<>();

  public List<TraceEntry> getEntries() {
    return entries;
  }

  public TraceEntry getLastEntry() {
    return entries.get(entries.size() - 1);
  }
}
