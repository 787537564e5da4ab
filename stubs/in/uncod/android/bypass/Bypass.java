/*
 * Stand-in for the Bypass Markdown library (in.uncod.android.bypass), which no registry serves.
 * It turns Markdown into styled text (bold, italic, headers, lists, code, links, quotes) for
 * NoteEditorFragment, and hands the parsing to commonmark-java (org.commonmark).
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;

public class Bypass
{
	/** Header sizes relative to the body text, for levels 1 to 6. */
	private static final float[] HEADER_SIZES = { 1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f };

	/** Indent of each list level, in dp. */
	private static final int LIST_INDENT_DP = 16;

	private final Parser parser = Parser.builder().build();
	private final int listIndent;

	public Bypass(Context context)
	{
		listIndent = (int) (LIST_INDENT_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Renders the Markdown as a Spanned text; a null text gives an empty one.
	 */
	public CharSequence markdownToSpannable(String markdown)
	{
		SpanRenderer renderer = new SpanRenderer();
		parser.parse(markdown != null ? markdown : "").accept(renderer);

		SpannableStringBuilder out = renderer.out;
		while (out.length() > 0 && out.charAt(out.length() - 1) == '\n')
			out.delete(out.length() - 1, out.length());

		return out;
	}

	/**
	 * Walks the commonmark tree and appends each node's text with its spans. Blocks are parted by a
	 * blank line, list items by a line break.
	 */
	private class SpanRenderer extends AbstractVisitor
	{
		final SpannableStringBuilder out = new SpannableStringBuilder();

		private void ensureNewlines(int count)
		{
			int present = 0;
			while (present < count && present < out.length() && out.charAt(out.length() - 1 - present) == '\n')
				present++;
			for (; present < count; present++)
				out.append('\n');
		}

		private void startBlock(Node block)
		{
			if (out.length() == 0)
				return;

			if (block.getParent() instanceof ListItem)
			{
				// The first block of an item follows its marker on the same line.
				if (block.getPrevious() != null)
					ensureNewlines(1);
			}
			else
				ensureNewlines(2);
		}

		private void setSpan(Object span, int start)
		{
			if (out.length() > start)
				out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		private void renderListItem(Node item, String marker)
		{
			if (out.length() > 0)
				ensureNewlines(1);

			int start = out.length();
			out.append(marker);
			visitChildren(item);
			// Nested items sit inside their parent's span, so the margins add up per level.
			setSpan(new LeadingMarginSpan.Standard(listIndent), start);
		}

		@Override
		public void visit(BlockQuote blockQuote)
		{
			startBlock(blockQuote);
			int start = out.length();
			visitChildren(blockQuote);
			setSpan(new QuoteSpan(), start);
		}

		@Override
		public void visit(BulletList bulletList)
		{
			startBlock(bulletList);
			for (Node item = bulletList.getFirstChild(); item != null; item = item.getNext())
				renderListItem(item, "\u2022 ");
		}

		@Override
		public void visit(Code code)
		{
			int start = out.length();
			out.append(code.getLiteral());
			setSpan(new TypefaceSpan("monospace"), start);
		}

		@Override
		public void visit(Emphasis emphasis)
		{
			int start = out.length();
			visitChildren(emphasis);
			setSpan(new StyleSpan(Typeface.ITALIC), start);
		}

		@Override
		public void visit(FencedCodeBlock fencedCodeBlock)
		{
			renderCodeBlock(fencedCodeBlock, fencedCodeBlock.getLiteral());
		}

		@Override
		public void visit(HardLineBreak hardLineBreak)
		{
			out.append('\n');
		}

		@Override
		public void visit(Heading heading)
		{
			startBlock(heading);
			int start = out.length();
			visitChildren(heading);
			int level = Math.min(Math.max(heading.getLevel(), 1), HEADER_SIZES.length);
			setSpan(new StyleSpan(Typeface.BOLD), start);
			setSpan(new RelativeSizeSpan(HEADER_SIZES[level - 1]), start);
		}

		@Override
		public void visit(HtmlBlock htmlBlock)
		{
			startBlock(htmlBlock);
			out.append(htmlBlock.getLiteral());
		}

		@Override
		public void visit(HtmlInline htmlInline)
		{
			out.append(htmlInline.getLiteral());
		}

		@Override
		public void visit(IndentedCodeBlock indentedCodeBlock)
		{
			renderCodeBlock(indentedCodeBlock, indentedCodeBlock.getLiteral());
		}

		@Override
		public void visit(Link link)
		{
			int start = out.length();
			visitChildren(link);
			setSpan(new URLSpan(link.getDestination()), start);
		}

		@Override
		public void visit(OrderedList orderedList)
		{
			startBlock(orderedList);
			Integer startNumber = orderedList.getMarkerStartNumber();
			int number = startNumber != null ? startNumber : 1;
			for (Node item = orderedList.getFirstChild(); item != null; item = item.getNext())
				renderListItem(item, (number++) + ". ");
		}

		@Override
		public void visit(Paragraph paragraph)
		{
			startBlock(paragraph);
			visitChildren(paragraph);
		}

		@Override
		public void visit(SoftLineBreak softLineBreak)
		{
			// The note's own line breaks are kept.
			out.append('\n');
		}

		@Override
		public void visit(StrongEmphasis strongEmphasis)
		{
			int start = out.length();
			visitChildren(strongEmphasis);
			setSpan(new StyleSpan(Typeface.BOLD), start);
		}

		@Override
		public void visit(Text text)
		{
			out.append(text.getLiteral());
		}

		private void renderCodeBlock(Node block, String literal)
		{
			startBlock(block);
			int start = out.length();
			String code = literal != null ? literal : "";
			if (code.endsWith("\n"))
				code = code.substring(0, code.length() - 1);
			out.append(code);
			setSpan(new TypefaceSpan("monospace"), start);
		}
	}
}
