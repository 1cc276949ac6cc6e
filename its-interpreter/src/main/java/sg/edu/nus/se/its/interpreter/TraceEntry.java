package sg.edu.nus.se.its.interpreter;

import sg.edu.nus.se.its.model.Memory;

/**
 * The memory after the assignments of one executed location.
 */
public class TraceEntry {

  private final Memory mem;

  public TraceEntry(Memory mem) {
    this.mem = mem;
  }

  public Memory getMem() {
    return mem;
  }
}
