// Stand-in for the host's swim.recon.Recon (the host can't be had here). The text form that its
// writer and parser share is the stand-in's own: {key: value, ...} records, "quoted" or bare text,
// whole numbers, true and false, () for extant, and nothing for absent.
package swim.recon;

import swim.structure.Item;
import swim.structure.Value;

public final class Recon {

  private Recon() {
    //static
  }

  public static ReconWriter structureWriter() {
    return new ReconWriter();
  }

  public static ReconParser<Item, Value> structureParser() {
    return new ReconStructureParser();
  }

}
