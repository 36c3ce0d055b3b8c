// Stand-in for ContentInfoCompat's private BuilderCompat interface: build the ContentInfoCompat
// (buildContentInfo) and set its extras (setExtras), link URI (setLinkUri) and flags (setFlags).
package app.content;

import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.ContentInfoCompat;

public interface ContentInfoBuilder {
    ContentInfoCompat buildContentInfo();

    void setExtras(Bundle extras);

    void setLinkUri(Uri linkUri);

    void setFlags(int flags);
}
