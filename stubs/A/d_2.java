// Stand-in for ContentInfoCompat's private BuilderCompat interface: build the ContentInfoCompat (c)
// and set its extras (g), link URI (i) and flags (m).
package A;

import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.ContentInfoCompat;

public interface d_2 {
    ContentInfoCompat c();

    void g(Bundle extras);

    void i(Uri linkUri);

    void m(int flags);
}
