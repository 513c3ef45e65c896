package com.pritavo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritavo.app.R
import com.pritavo.app.util.QrCodeGenerator

/**
 * Settings panel content. Sections 0 to 4 (scale, effects, speed, storage, actions) are driven by the
 * TV remote: [focusedSection] is the highlighted section and [focusedIndex] the button inside it.
 */
@Composable
internal fun FramePlayerSettingsPanel(
    focusedSection: Int,
    focusedIndex: Int,
    isPairingPending: Boolean,
    licenseState: String,
    pairingCode: String,
    purchaseOffer: Any?,
    isBillingReady: Boolean,
    scaleMode: String,
    firstEffectEnabled: Boolean,
    secondEffectEnabled: Boolean,
    thirdEffectEnabled: Boolean,
    isMuted: Boolean,
    fifthEffectEnabled: Boolean,
    displaySeconds: Int,
    storageUsage: String,
    cacheLimitMb: Int,
    statusMessage: String?,
    scrollToSection: suspend (ScrollState) -> Unit,
    onUpgradeClick: () -> Unit,
    onFitClick: () -> Unit,
    onCropClick: () -> Unit,
    onFirstEffectClick: () -> Unit,
    onSecondEffectClick: () -> Unit,
    onThirdEffectClick: () -> Unit,
    onMuteClick: () -> Unit,
    onFifthEffectClick: () -> Unit,
    onDisplaySecondsClick: (Int) -> Unit,
    onCacheLimitClick: (Int, String) -> Unit,
    onClearStorageClick: () -> Unit,
    onResetClick: () -> Unit,
    onExtraActionClick: () -> Unit,
    qrImage: @Composable (ImageBitmap) -> Unit,
    upgradeButtonContent: @Composable RowScope.() -> Unit,
    fitLabel: @Composable RowScope.(focused: Boolean, selected: Boolean) -> Unit,
    cropLabel: @Composable RowScope.(focused: Boolean, selected: Boolean) -> Unit,
    firstEffectLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    secondEffectLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    thirdEffectLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    soundLabel: @Composable RowScope.(focused: Boolean, soundOn: Boolean) -> Unit,
    fifthEffectLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    speedOptionLabel: @Composable RowScope.(label: String, focused: Boolean, selected: Boolean) -> Unit,
    storageOptionLabel: @Composable RowScope.(label: String, focused: Boolean, selected: Boolean) -> Unit,
    clearStorageLabel: @Composable RowScope.(focused: Boolean) -> Unit,
    resetLabel: @Composable RowScope.(focused: Boolean) -> Unit,
    extraActionLabel: @Composable RowScope.(focused: Boolean) -> Unit
) {
    // The scroll state is remembered, so the panel keeps its scroll position across
    // recompositions. This is the state handed to scrollToSection.
    val scrollState = rememberScrollState()
    // This effect is keyed only on focusedSection. Moving between buttons inside a section never
    // triggers a scroll. Changing section while a scroll is still running cancels that coroutine
    // and starts a new one with the same scroll state.
    LaunchedEffect(focusedSection) {
        scrollToSection(scrollState)
    }

    // Padding comes before verticalScroll, so the 20/14 dp inset stays fixed at the panel edge
    // while the content scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .verticalScroll(scrollState)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_pritavo_logo),
                    contentDescription = "PritaVo",
                    modifier = Modifier.size(36.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.settings_title),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // This is an exact, case-sensitive match. Any other licenseState, including an empty
            // string, shows the free badge and the upgrade button.
            val isLicensed = licenseState == "licensed"
            Box(
                modifier = Modifier
                    .background(if (isLicensed) Color(0x33F59E0B) else Color(0x3371717A), RoundedCornerShape(8.dp))
                    .border(
                        1.dp,
                        if (isLicensed) Color(0xFFF59E0B) else Color(0xFF52525B),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = if (isLicensed) "\u2b50\ufe0f Pro Vitalicia" else "\ud83c\udd93 Free (5 fotos)",
                    color = Color(if (isLicensed) 0xFFFCD34D else 0xFFD4D4D8),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // While pairing is pending, the QR and manual code replace the paired banner. Exactly one
        // of the two blocks is shown.
        if (isPairingPending) {
            Text(
                text = stringResource(R.string.connect_title),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))

            // The QR bitmap is rebuilt only when pairingCode changes, not on every recomposition.
            // The bitmap generated with 400 is drawn inside a 160 dp surface.
            val qrBitmap = remember(pairingCode) {
                // A blank code or the "----" placeholder yields no QR at all. The manual-code box
                // below still renders pairingCode as-is, so "----" appears there as text.
                if (!pairingCode.isBlank() && pairingCode != "----") {
                    QrCodeGenerator.generateQrBitmap(QrCodeGenerator.getTelegramPairingUrl(pairingCode), 400)
                } else {
                    null
                }
            }

            // The QR surface and its scan hint appear together or not at all. The 10 dp spacer is
            // skipped too, so the manual-code text moves up.
            if (qrBitmap != null) {
                Surface(
                    modifier = Modifier.padding(10.dp).size(160.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White
                ) {
                    qrImage(qrBitmap)
                }
                Text(
                    text = stringResource(R.string.scan_qr_desc),
                    color = Color(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            Text(
                text = stringResource(R.string.or_manual_code),
                color = Color(0xFFA1A1AA),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .background(Color(0xFF27272A), RoundedCornerShape(14.dp))
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            ) {
                Text(
                    text = pairingCode,
                    color = Color(0xFF38BDF8),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 3.sp
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.connect_footer),
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x3310B981), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0x6610B981), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(Color(0xFF10B981), RoundedCornerShape(4.dp))
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.screen_paired_title),
                        color = Color(0xFF6EE7B7),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The paired banner shows the same pairingCode string unformatted, whatever its
                // value.
                Text(
                    text = "C\u00f3digo: $pairingCode",
                    color = Color(0xFFA7F3D0),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // This repeats the isLicensed test, because that value is scoped to the header Row. Keep
        // both comparisons in step if the "licensed" literal changes.
        if (licenseState != "licensed") {
            // The button is always shown while unlicensed. It is only clickable when an offer
            // exists and billing reports ready, so a null offer gives a visible but disabled
            // button.
            Button(
                onClick = onUpgradeClick,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                enabled = purchaseOffer != null && isBillingReady,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                content = upgradeButtonContent
            )
        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFF3F3F46))
        Spacer(modifier = Modifier.height(12.dp))

        // Section 0: scale mode
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 0) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 0) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_scale_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The remote hint is drawn only in the focused section. Every other section header
                // shows just its title.
                if (focusedSection == 0) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Any scaleMode other than "fit" or "crop" leaves both buttons unselected. Focus
                // styling still works in that case.
                val isFit = scaleMode == "fit"
                // Focus needs both the section and the index to match. An index outside 0..1 in
                // section 0 highlights no button. The same rule applies in every section, with
                // indexes 0..4 in section 1, 0..3 in sections 2 and 3, and 0..2 in section 4.
                val fitFocused = focusedSection == 0 && focusedIndex == 0
                // enabled = false means Compose never calls onClick from this button and the
                // button takes no focus. Every button here built this way reacts only through
                // focusedSection/focusedIndex, and its callback runs only when invoked from
                // outside this function. The same holds for all the other disabled OutlinedButtons
                // in this panel.
                OutlinedButton(
                    onClick = onFitClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (fitFocused) {
                            if (isFit) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else {
                            if (isFit) Color(0xFF0369A1) else Color(0xFF27272A)
                        },
                        contentColor = if (!fitFocused && !isFit) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (fitFocused) 2.dp else 1.dp,
                        if (fitFocused || isFit) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    // Fit and crop labels receive (focused, selected), in that order.
                    fitLabel(fitFocused, isFit)
                }

                val isCrop = scaleMode == "crop"
                val cropFocused = focusedSection == 0 && focusedIndex == 1
                OutlinedButton(
                    onClick = onCropClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (cropFocused) {
                            if (isCrop) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else {
                            if (isCrop) Color(0xFF0369A1) else Color(0xFF27272A)
                        },
                        contentColor = if (!cropFocused && !isCrop) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (cropFocused) 2.dp else 1.dp,
                        if (cropFocused || isCrop) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    cropLabel(cropFocused, isCrop)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Section 1: display, effects and sound toggles
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 1) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 1) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Visualizaci\u00f3n, Efectos & Sonido",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (focusedSection == 1) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The five toggles in section 1 map to focusedIndex 0..4 in left-to-right order:
                // first, second, third, sound, fifth. Reordering the buttons changes which index
                // selects which toggle.
                val firstFocused = focusedSection == 1 && focusedIndex == 0
                OutlinedButton(
                    onClick = onFirstEffectClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (firstFocused) {
                            if (firstEffectEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!firstEffectEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!firstFocused && !firstEffectEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (firstFocused) 2.dp else 1.dp,
                        if (firstFocused || firstEffectEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    // The effect labels take (enabled, focused), which is the reverse order of the
                    // scale labels.
                    firstEffectLabel(firstEffectEnabled, firstFocused)
                }

                val secondFocused = focusedSection == 1 && focusedIndex == 1
                OutlinedButton(
                    onClick = onSecondEffectClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (secondFocused) {
                            if (secondEffectEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!secondEffectEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!secondFocused && !secondEffectEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (secondFocused) 2.dp else 1.dp,
                        if (secondFocused || secondEffectEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    secondEffectLabel(secondEffectEnabled, secondFocused)
                }

                val thirdFocused = focusedSection == 1 && focusedIndex == 2
                OutlinedButton(
                    onClick = onThirdEffectClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (thirdFocused) {
                            if (thirdEffectEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!thirdEffectEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!thirdFocused && !thirdEffectEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (thirdFocused) 2.dp else 1.dp,
                        if (thirdFocused || thirdEffectEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    thirdEffectLabel(thirdEffectEnabled, thirdFocused)
                }

                // This toggle is shown as active while sound is on, i.e. while not muted.
                val soundFocused = focusedSection == 1 && focusedIndex == 3
                val soundOn = !isMuted
                OutlinedButton(
                    onClick = onMuteClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (soundFocused) {
                            // Each branch is tested on isMuted directly rather than soundOn, so
                            // the muted case is the greyed, inactive look.
                            if (!isMuted) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (isMuted) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!soundFocused && isMuted) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (soundFocused) 2.dp else 1.dp,
                        if (soundFocused || !isMuted) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    // soundLabel takes (focused, soundOn), with focus first. This is unlike the
                    // effect labels beside it, which put enabled first.
                    soundLabel(soundFocused, soundOn)
                }

                val fifthFocused = focusedSection == 1 && focusedIndex == 4
                OutlinedButton(
                    onClick = onFifthEffectClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (fifthFocused) {
                            if (fifthEffectEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!fifthEffectEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!fifthFocused && !fifthEffectEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (fifthFocused) 2.dp else 1.dp,
                        if (fifthFocused || fifthEffectEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    fifthEffectLabel(fifthEffectEnabled, fifthFocused)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Section 2: photo display duration
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 2) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 2) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_speed_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (focusedSection == 2) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The list position is the focusedIndex for this section, so 10, 15, 30 and 60
                // seconds are indexes 0..3. Any value of 60 or more is labelled "1 min", and
                // others get a seconds suffix, for example 15 gives "15s".
                listOf(10, 15, 30, 60).forEachIndexed { index, seconds ->
                    val label = if (seconds >= 60) "1 min" else "${seconds}s"
                    // A displaySeconds value not in this list leaves no option selected.
                    val selected = displaySeconds == seconds
                    val focused = focusedSection == 2 && focusedIndex == index
                    OutlinedButton(
                        onClick = { onDisplaySecondsClick(seconds) },
                        modifier = Modifier.weight(1f).height(42.dp),
                        enabled = false,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (focused) {
                                if (selected) Color(0xFF0284C7) else Color(0xFF1E293B)
                            } else {
                                if (selected) Color(0xFF0369A1) else Color(0xFF27272A)
                            },
                            contentColor = if (!focused && !selected) Color(0xFFA1A1AA) else Color.White
                        ),
                        border = BorderStroke(
                            if (focused) 2.dp else 1.dp,
                            if (focused || selected) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        speedOptionLabel(label, focused, selected)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(thickness = 1.dp, color = Color(0xFF3F3F46))
        Spacer(modifier = Modifier.height(12.dp))

        // Section 3: storage limit
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 3) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 3) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.storage_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The storage usage text and the remote hint share one slot. While section 3 is
                // focused, usage is hidden.
                if (focusedSection == 3) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Text(
                        text = storageUsage,
                        color = Color(0xFFA1A1AA),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The indexes 0..3 here map to 256, 512, 1024 and 2048 MB. Sizes of 1024 or more
                // use whole-GB integer division, so 1024 gives "1 GB" and 2048 gives "2 GB". A
                // size like 1536 would also read "1 GB".
                listOf(256, 512, 1024, 2048).forEachIndexed { index, sizeMb ->
                    val label = if (sizeMb >= 1024) "${sizeMb / 1024} GB" else "$sizeMb MB"
                    // A cacheLimitMb not in this list leaves no option selected.
                    val selected = cacheLimitMb == sizeMb
                    val focused = focusedSection == 3 && focusedIndex == index
                    OutlinedButton(
                        onClick = { onCacheLimitClick(sizeMb, label) },
                        modifier = Modifier.weight(1f).height(42.dp),
                        enabled = false,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (focused) {
                                if (selected) Color(0xFF0284C7) else Color(0xFF1E293B)
                            } else {
                                if (selected) Color(0xFF0369A1) else Color(0xFF27272A)
                            },
                            contentColor = if (!focused && !selected) Color(0xFFA1A1AA) else Color.White
                        ),
                        border = BorderStroke(
                            if (focused) 2.dp else 1.dp,
                            if (focused || selected) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        storageOptionLabel(label, focused, selected)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Section 4: action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 4) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 4) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The clear, reset and extra-action buttons are indexes 0, 1 and 2 of section 4.
            val clearFocused = focusedSection == 4 && focusedIndex == 0
            OutlinedButton(
                onClick = onClearStorageClick,
                modifier = Modifier.weight(1f).height(42.dp),
                enabled = false,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (clearFocused) Color(0x44DC2626) else Color.Transparent,
                    contentColor = Color(0xFFF87171)
                ),
                border = BorderStroke(
                    if (clearFocused) 2.dp else 1.dp,
                    if (clearFocused) Color(0xFFF87171) else Color(0xFF7F1D1D)
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                clearStorageLabel(clearFocused)
            }

            val resetFocused = focusedSection == 4 && focusedIndex == 1
            OutlinedButton(
                onClick = onResetClick,
                modifier = Modifier.weight(1f).height(42.dp),
                enabled = false,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (resetFocused) Color(0x44D97706) else Color.Transparent,
                    contentColor = Color(0xFFF59E0B)
                ),
                border = BorderStroke(
                    if (resetFocused) 2.dp else 1.dp,
                    Color(if (resetFocused) 0xFFFBBF24 else 0xFFB45309)
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                resetLabel(resetFocused)
            }

            val extraFocused = focusedSection == 4 && focusedIndex == 2
            // This is the only button in the settings sections left enabled, because enabled is
            // not passed and defaults to true. Unlike every other option, a click on it calls
            // onExtraActionClick directly.
            Button(
                onClick = onExtraActionClick,
                modifier = Modifier.weight(1f).height(42.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (extraFocused) Color(0xFF0EA5E9) else Color(0xFF0284C7)
                ),
                border = BorderStroke(
                    if (extraFocused) 2.dp else 0.dp,
                    if (extraFocused) Color(0xFF38BDF8) else Color.Transparent
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                extraActionLabel(extraFocused)
            }
        }

        // A null status hides both the message and its spacer. An empty string still adds the 6 dp
        // gap.
        if (statusMessage != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = statusMessage,
                color = Color(0xFF34D399),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "PritaVo v1.0.13 (Build 17) \u2022 Google Play Store Edition",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF64748B),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
