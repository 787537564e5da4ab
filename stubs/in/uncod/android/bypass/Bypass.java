/*
 * Stand-in for the Bypass Markdown library (in.uncod.android.bypass), which no registry serves.
 * It turns Markdown into styled text for NoteEditorFragment: commonmark-java (org.commonmark)
 * renders it as HTML, which Android's Html reads into spans.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Bypass
{
	public Bypass(Context context)
	{
	}

	@SuppressWarnings("deprecation")
	public CharSequence markdownToSpannable(String markdown)
	{
		// The note's own line breaks are kept.
		String html = HtmlRenderer.builder().softbreak("<br>").build().render(Parser.builder().build().parse(markdown != null ? markdown : ""));
		CharSequence text = Html.fromHtml(html);

		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\n')
			end--;
		return text.subSequence(0, end);
	}
}
