// Stand-in for qiniu's netdiag Output (not served): receives the progress lines of a diagnosis.
package com.qiniu.android.netdiag;

public interface Output {
    void write(String line);
}
