// Stand-in for the tutorial overlay (not served by any registry): where a step's focus sits.
package e.d.a.g;

public enum d_2 { CENTER }
