// Stand-in for the tutorial overlay (not served by any registry): how a step frames its target.
package e.d.a.g;

public enum c_2 { NORMAL, MINIMUM }
