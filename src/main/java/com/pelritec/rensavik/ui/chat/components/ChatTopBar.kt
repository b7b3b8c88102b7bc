/*
 * Draws the chat screen's header bar from a User: a round avatar with the name's initial, the
 * name, and a status line saying either "Online" or when the user was last seen. A back button
 * sits on the left. The right side holds an optional quick-guide button, then language and
 * audio-call buttons. Nothing is stored here: each tap only calls a lambda that the caller
 * supplies. A preview composable renders the bar with an online sample user.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.User
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography
import com.pelritec.rensavik.utils.DateUtils
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Every tap is passed to the caller's lambdas, so the caller owns navigation, language switching
 * and starting calls. The info and language handlers default to no-ops.
 */
@Composable
fun ChatTopBar(
    user: User,
    onBackClick: () -> Unit,
    onVideoCallClick: () -> Unit,
    onAudioCallClick: () -> Unit,
    showInfoIcon: Boolean = false,
    onInfoClick: () -> Unit = {},
    onLanguageClick: () -> Unit = {},
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Avatar placeholder
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(SdkColors.profilePlaceholder),
                    contentAlignment = Alignment.Center
                ) {
                    // Use the initial if available, otherwise show a question mark
                    val initial = user.name.firstOrNull()?.uppercase() ?: "?"
                    // Shows the first character of the name in upper case, so "john" shows "J". An
                    // empty name makes firstOrNull return null, and "?" is shown instead.
                    Text(
                        text = initial,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        // Typography: titleSmall (Clean, legible)
                        style = appTypography().titleSmall
                    )
                }

                // Puts an 8dp gap between the 40dp avatar and the name column.
                Spacer(modifier = Modifier.width(8.dp))
                // With weight(1f), the column takes only the width left after the avatar and the
                // actions, so a long name cannot push the action buttons out of the bar.
                Column(modifier = Modifier.weight(1f)) {
                    // Limits the name to one line and ends it with an ellipsis, which keeps the
                    // bar's height fixed.
                    Text(
                        text = user.name,
                        // Typography: titleSmall
                        style = appTypography().titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // "Online" wins over lastSeen. An offline user with a null lastSeen gets no
                    // status line, so only the name is shown.
                    if (user.isOnline) {
                        Text(
                            text = "Online",
                            // Typography: bodySmall (Subtitle size)
                            style = appTypography().bodySmall,
                            color = SdkColors.textSecondary
                        )
                    } else if (user.lastSeen != null) {
                        // DateUtils.formatLastSeen turns the timestamp into text, which is then
                        // placed after the fixed "Last seen at" prefix.
                        Text(
                            text = "Last seen at ${DateUtils.formatLastSeen(user.lastSeen)}",
                            // Typography: bodySmall
                            style = appTypography().bodySmall,
                            color = SdkColors.textSecondary
                        )
                    }
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The auto-mirrored arrow flips direction in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = {
            if (showInfoIcon) { // Conditional quick guide
                // This button is drawn only when showInfoIcon is true, which it is not by default.
                IconButton(onClick = onInfoClick) {
                    Icon(
                        Icons.Default.Info,
                        contentDescription = "Quick Guide"
                    )
                }
            }

            IconButton(onClick = onLanguageClick) {
                // Unlike the info button, the language button is always shown.
                Icon(
                    Icons.Default.Language,
                    contentDescription = "Switch Language"
                )
            }

            IconButton(onClick = onAudioCallClick) {
                Icon(Icons.Default.Call, contentDescription = "Audio Call")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SdkColors.chatBackground,
        )
    )
}

@Preview
@Composable
fun PreviewChatTopBar() {
    // The first positional argument is empty. The name "John Doe" makes the avatar show "J", and
    // isOnline set to true makes the subtitle read "Online".
    val user = User(
        "",
        name = "John Doe",
        isOnline = true
    )

    // Only the required callbacks are passed, so showInfoIcon stays false and the preview has no
    // info button.
    ChatTopBar(
        user = user,
        onBackClick = {},
        onVideoCallClick = {},
        onAudioCallClick = {}
    )
}
