/*
 * Collects text, paint, width and layout options in public fields and turns them into a
 * StaticLayout with one build call. The constructor sets defaults: the whole text, normal
 * alignment, no line limit, plain spacing, hyphenation frequency 1, included padding and no
 * ellipsis. Callers change fields and then call build, which also writes end back and, for
 * single-line right-to-left text, alignment.
 */
package app.util;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public final class TextLayoutBuilder {
    public final TextPaint paint;
    public final int width;
    public CharSequence text;
    public int end;
    public Layout.Alignment alignment;
    public int maxLines;
    public float lineSpacingExtra;
    public float lineSpacingMultiplier;
    public int hyphenationFrequency;
    public boolean includePad;
    public TextUtils.TruncateAt ellipsize;
    public boolean rtl;

    public TextLayoutBuilder(CharSequence text, TextPaint paint, int width) {
        this.text = text;
        this.paint = paint;
        this.width = width;
        this.end = text.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.lineSpacingExtra = 0.0f;
        this.lineSpacingMultiplier = 1.0f;
        hyphenationFrequency = 1;
        includePad = true;
        ellipsize = null;
    }

    public final StaticLayout build() {
        // A null text becomes empty so the length calls below work.
        if (this.text == null) {
            this.text = "";
        }
        // A negative width is clamped to 0 for both ellipsizing and layout.
        int w = Math.max(0, width);
        CharSequence text = this.text;
        // Single-line text is shortened to the width first; end is then capped at the new length,
        // e.g. end 40 on text ellipsized to 12 chars gives 12.
        if (maxLines == 1) {
            text = TextUtils.ellipsize(text, paint, w, ellipsize);
        }
        end = Math.min(text.length(), end);
        if (rtl && maxLines == 1) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

        StaticLayout.Builder builder =
                StaticLayout.Builder.obtain(text, 0, end, paint, w)
                        .setAlignment(alignment)
                        .setIncludePad(includePad)
                        .setTextDirection(
                                rtl
                                        ? TextDirectionHeuristics.RTL
                                        : TextDirectionHeuristics.LTR);
        if (ellipsize != null) {
            builder.setEllipsize(ellipsize);
        }
        builder.setMaxLines(maxLines);
        // Spacing is set only when it differs from the defaults 0 and 1.
        if (lineSpacingExtra != 0.0f || lineSpacingMultiplier != 1.0f) {
            builder.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        }
        // Hyphenation applies only to layouts allowed more than one line.
        if (maxLines > 1) {
            builder.setHyphenationFrequency(hyphenationFrequency);
        }

        return builder.build();
    }
}
