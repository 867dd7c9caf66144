/*
 * Click action that passes its stored profile to onSelected when invoked.
 */
package com.galrolin.iptv

internal class SelectProfileAction(
    private val onSelected: (Profile) -> Unit,
    private val p: Profile,
) : () -> Unit {
    override fun invoke() = onSelected(p)
}
