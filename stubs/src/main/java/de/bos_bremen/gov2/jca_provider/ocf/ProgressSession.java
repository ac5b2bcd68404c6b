// Stand-in for the middleware's progress session, which is not to be had; the stand-in reports none.
package de.bos_bremen.gov2.jca_provider.ocf;

public interface ProgressSession {
}
