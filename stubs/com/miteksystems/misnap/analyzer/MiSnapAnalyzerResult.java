// Stand-in for the MiSnap capture SDK (com.miteksystems.misnap, a closed SDK that no registry
// serves): only the frame check that the app looks for in a result's warnings.
package com.miteksystems.misnap.analyzer;

public class MiSnapAnalyzerResult {

    public enum FrameChecks {
        WRONG_DOCUMENT
    }
}
