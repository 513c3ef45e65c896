/*
 * Holds three composable lambdas as vals, so each is created once and reused wherever it is passed
 * as content. The first is row content that shows an unlock label. The second shows a large heart
 * above a pill-shaped confirmation message. The third fills its space with black and shows a small
 * hint at the bottom. The last two have AnimatedVisibilityScope receivers, so they run as content
 * of AnimatedVisibility.
 */
package com.pritavo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritavo.app.R

/**
 * Static composable lambdas used by FramePlayerScreen.
 */
internal object ComposableSingletons {

    /**
     * Nested object whose vals are initialized once, on first access, and then shared by every
     * caller.
     */
    object FramePlayerScreenKt {
        /**
         * The RowScope receiver lets this fill a content slot typed as a row; it puts a star glyph
         * before the localized unlock text.
         */
        internal val unlockLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u2b50 " + stringResource(R.string.unlock_lifetime),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Stacks a heart emoji above a caption, centered horizontally, with 24 dp of padding
         * around the whole column.
         */
        internal val loveReactionContent: @Composable AnimatedVisibilityScope.() -> Unit = {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "\u2764\ufe0f",
                    fontSize = 110.sp,
                )
                // Keeps 16 dp of space between the heart and the caption.
                Spacer(Modifier.height(16.dp))
                // Background and border use the same shape, so the outline matches the fill. A
                // 9999 dp radius is clamped to half the box height, which gives fully rounded
                // ends. Padding comes last in the chain, so it insets the text inside the pill.
                Box(
                    modifier = Modifier
                        .background(
                            color = Color(0xE60E1B2E),
                            shape = RoundedCornerShape(9999.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = Color(0x66C25E3E),
                            shape = RoundedCornerShape(9999.dp),
                        )
                        .padding(
                            horizontal = 24.dp,
                            vertical = 12.dp,
                        ),
                ) {
                    // The caption comes from string resources, so it follows the device locale.
                    Text(
                        text = stringResource(R.string.love_reaction_sent),
                        color = Color(0xFFF7F5F0),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        /**
         * Fills all the space it is given with opaque black and pins its child to the bottom
         * center.
         */
        internal val sleepOverlayContent: @Composable AnimatedVisibilityScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black, RectangleShape),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // This text is a literal rather than a resource, so it reads the same in every
                // locale.
                Text(
                    text = "PritaVo en reposo \u2022 Pulsa cualquier tecla para despertar",
                    modifier = Modifier.padding(24.dp),
                    color = Color(0x33FFFFFF),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
