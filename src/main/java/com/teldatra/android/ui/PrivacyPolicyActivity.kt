/*
 * Builds a static privacy policy screen in code rather than in layout XML. After the layout is
 * inflated, onCreate appends one TextView after another to a single vertical container, so the
 * order of the addView calls is the order the text appears on screen. Each text role gets its own
 * builder (section title, body, bullet, subtitle), and the builders differ only in text size,
 * weight, spacing and margins. A padded contact card holds three lines, and two of them are
 * underlined and open an e-mail or web intent when tapped. The dp helper converts every margin and
 * padding from density-independent units to pixels.
 */
package com.teldatra.android.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.teldatra.android.R

// Privacy Policy screen — static text content built from string resources.
class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * setContentView has to run before any findViewById call, because the toolbar and the
     * container are looked up in the layout it inflates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_privacy_policy)

        // Back navigation
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarPrivacy)
        // finish() closes this activity, which returns the user to the screen that launched it.
        toolbar.setNavigationOnClickListener { finish() }

        // Every later view is added to this LinearLayout, so each builder sets
        // LinearLayout.LayoutParams to match it.
        val container = findViewById<LinearLayout>(R.id.privacyContainer)

        // The three colours are resolved once through ContextCompat and then passed into every
        // builder, so no builder looks up a colour itself.
        val green = androidx.core.content.ContextCompat.getColor(this, R.color.brand_green)
        val textPrimary = androidx.core.content.ContextCompat.getColor(this, R.color.text_primary)
        val textSecondary = androidx.core.content.ContextCompat.getColor(this, R.color.text_secondary)

        // Header
        container.addView(TextView(this).apply {
            text = getString(R.string.privacy_header_title)
            setTextColor(green)
            // TextView.setTextSize(float) takes scaled pixels (sp), so the header follows the
            // user's font-size setting.
            textSize = 26f
            // Passing the current typeface keeps the font family and only adds the bold style.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        container.addView(buildSubtitle(getString(R.string.privacy_header_subtitle), textSecondary))
        container.addView(buildBody(getString(R.string.privacy_intro), textPrimary))

        // Section 1
        container.addView(buildSectionTitle(getString(R.string.privacy_section_1_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_1_body), textPrimary))
        // The bullet glyph and a space are added in code, so the string resources hold only the
        // item text.
        container.addView(buildBullet("• " + getString(R.string.privacy_section_1_item_1), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_1_item_2), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_1_item_3), textPrimary))
        container.addView(buildBody(getString(R.string.privacy_section_1_footer), textPrimary))

        // Section 2
        container.addView(buildSectionTitle(getString(R.string.privacy_section_2_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_2_body), textPrimary))

        // Section 3
        container.addView(buildSectionTitle(getString(R.string.privacy_section_3_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_3_body), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_3_item_1), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_3_item_2), textPrimary))

        // Section 4
        container.addView(buildSectionTitle(getString(R.string.privacy_section_4_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_4_body), textPrimary))

        // Section 5
        container.addView(buildSectionTitle(getString(R.string.privacy_section_5_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_5_body), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_5_item_1), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_5_item_2), textPrimary))

        // Section 6
        container.addView(buildSectionTitle(getString(R.string.privacy_section_6_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_6_body), textPrimary))

        // Section 7
        container.addView(buildSectionTitle(getString(R.string.privacy_section_7_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_7_body), textPrimary))

        // Section 8
        container.addView(buildSectionTitle(getString(R.string.privacy_section_8_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_8_body), textPrimary))

        // Section 9
        container.addView(buildSectionTitle(getString(R.string.privacy_section_9_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_9_body), textPrimary))

        // Section 10
        container.addView(buildSectionTitle(getString(R.string.privacy_section_10_title), green))
        container.addView(buildBody(getString(R.string.privacy_section_10_body), textPrimary))

        // Section 11
        container.addView(buildSectionTitle(getString(R.string.privacy_section_11_title), green))
        // Section 11 has no body paragraph, so its title is followed directly by five bullets.
        container.addView(buildBullet("• " + getString(R.string.privacy_section_11_item_1), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_11_item_2), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_11_item_3), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_11_item_4), textPrimary))
        container.addView(buildBullet("• " + getString(R.string.privacy_section_11_item_5), textPrimary))

        // Commitment
        container.addView(buildSectionTitle(getString(R.string.privacy_commitment_title), green))
        container.addView(buildBody(getString(R.string.privacy_commitment_body), textPrimary))

        // Contact
        val contactCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The card's background comes from a drawable resource, and the 14dp padding keeps the
            // contact lines off its edges.
            setBackgroundResource(R.drawable.bg_privacy_contact)
            val p = dp(14)
            setPadding(p, p, p, p)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(12)
            layoutParams = lp
        }
        // The phone line is passed isLink = false, so it gets no underline and no click listener
        // and uses the primary text colour.
        contactCard.addView(makeContactLine(getString(R.string.privacy_contact_phone), false, textPrimary))
        // The e-mail and website lines are links. makeContactLine decides which intent to build
        // from whether the text contains "@".
        contactCard.addView(makeContactLine(getString(R.string.privacy_contact_email), true, green))
        contactCard.addView(makeContactLine(getString(R.string.privacy_contact_website), true, green))
        container.addView(contactCard)

        // Footer
        container.addView(TextView(this).apply {
            text = getString(R.string.privacy_footer)
            setTextColor(textSecondary)
            textSize = 12f
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(24)
            lp.gravity = android.view.Gravity.CENTER
            layoutParams = lp
            gravity = android.view.Gravity.CENTER
        })
    }

    /**
     * Builds one 14sp contact line with a 4dp top margin. When isLink is true, the line is
     * underlined and tapping it fires an ACTION_VIEW intent.
     */
    private fun makeContactLine(text: String, isLink: Boolean, textColor: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(4)
            layoutParams = lp
            setTextColor(textColor)
            if (isLink) {
                // OR-ing the flag adds underlining and keeps any paint flags that are already set.
                paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener {
                    try {
                        // Text with "@" opens as e-mail, anything else as a web address
                        val uri = if (text.contains("@")) {
                            "mailto:$text"
                        } else {
                            "https://$text"
                        }
                        // If no app can handle the intent, startActivity throws. The catch below
                        // discards that and any other exception, so the tap just has no effect.
                        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri)))
                    } catch (_: Exception) { }
                }
            }
        }
    }

    /**
     * A section title is 17sp bold with a 20dp top margin, which is the widest gap among the
     * builders and sets each section apart from the one before.
     */
    private fun buildSectionTitle(text: String, textColor: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 17f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(textColor)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(20)
            layoutParams = lp
        }
    }

    /**
     * Body text is 14sp with an 8dp top margin. setLineSpacing adds dp(3) pixels between lines and
     * keeps the multiplier at 1.
     */
    private fun buildBody(text: String, textColor: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(textColor)
            setLineSpacing(dp(3).toFloat(), 1f)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(8)
            layoutParams = lp
        }
    }

    /**
     * A bullet sits 4dp below the previous view, which is tighter than body text, and is indented
     * 8dp from the start edge.
     */
    private fun buildBullet(text: String, textColor: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(textColor)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(4)
            // marginStart, unlike leftMargin, moves to the right edge in right-to-left layouts.
            lp.marginStart = dp(8)
            setLineSpacing(dp(2).toFloat(), 1f)
            layoutParams = lp
        }
    }

    /**
     * The subtitle uses a 6dp top margin so that it sits close under the header.
     */
    private fun buildSubtitle(text: String, textColor: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(textColor)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(6)
            layoutParams = lp
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, dp(14) at density
     * 2.0 is 28 px, and dp(3) at density 1.5 is 4.5, which becomes 4 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
