// Stands in for com.commonsware.cwac:anddown AndDown (not served here; the library wraps the native
// "hoedown" markdown renderer). This replacement hands the work to org.commonmark: the markdown text is
// parsed and rendered to an HTML fragment, which is what the library's markdownToHtml returns.
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class AndDown {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public String markdownToHtml(String raw) {
        return renderer.render(parser.parse(raw));
    }
}
