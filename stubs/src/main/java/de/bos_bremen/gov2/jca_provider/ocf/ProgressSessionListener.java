// Stand-in for the middleware's progress session listener, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf;

public interface ProgressSessionListener {

    void progressSessionWillStart(ProgressSession session);

    void progressSessionStarted(ProgressSession session);

    void progressSessionUpdate(ProgressSession session);

    void progressSessionWillStop(ProgressSession session);

    void progressSessionStopped(ProgressSession session);
}
