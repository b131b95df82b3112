/*
 * Composes a surface: it derives an alpha from the pressed state and a content color, then chains
 * a MutableFocusState indication, a glow, the alpha, an optional style indication, a shaped color
 * background and an elevation layer onto the modifier, and emits two nested layout nodes, the
 * inner one running the caller's content. Each derived object is kept from the previous pass
 * unless a key checked through P changes or k() returns the value of g.a_3.a(). Six g(...) calls
 * and two E() calls are still unmatched when the content runs, and the eight K and M calls after
 * it follow them in reverse.
 */
package unnamed

class SurfaceContent(
    val colorValue: Long,
    val flags: Int,
    val modifier: androidx.compose.ui.g,
    val interactionSource: androidx.compose.foundation.interaction.d,
    val colors: androidx.tv.material3.d,
    val shape: androidx.compose.ui.graphics.m,
    val colorStyle: androidx.tv.material3.a,
    val elevation: Float,
    val pressed: androidx.compose.runtime.g0,
    val content: (Any?, Any?, Any?) -> Any?,
    val changedFlags: Int
) : LambdaBase(2), (Any?, Any?) -> Any? {

    override fun invoke(scope: Any?, intBits: Any?): Any? {
        val composer = scope as androidx.compose.runtime.g
        // changed carries the caller's bit flags; the test below looks only at bits 0, 1 and 3
        // (mask 0xb).
        val changed = (intBits as Number).toInt()
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.F()) {
            composer.f()
        } else {
            if (androidx.compose.runtime.i.c()) {
                androidx.compose.runtime.i.h(2135221946, changed, -1, "androidx.tv.material3.SurfaceImpl.<anonymous> (Surface.kt:342)")
            }

            // The target is 0.5f while pressed holds true and 0.0f otherwise; pressed.value must
            // be a Boolean or the cast throws.
            val alpha = androidx.compose.animation.core.a.b(
                if (pressed.value as Boolean) 0.5f else 0.0f,
                null,
                composer,
                3072,
                22
            )

            val density = (composer.h(androidx.tv.material3.i.a_3) as androidx.compose.ui.unit.a).e()
            // flags shifted right by 12 and masked with 14 become the flags passed here; for flags
            // 0x3000 that is 3 and 14, which gives 2.
            val contentColor = androidx.tv.material3.i.c(this.colorValue, density, composer, this.flags shr 12 and 14)

            composer.g(1157296644)
            // The only key is the constant 1.0f, so no input of this class can cause a new
            // MutableFocusState; only the P result and the sentinel test decide.
            val focusChanged = composer.P(1.0f)
            var focusState = composer.k()
            if (focusChanged || focusState == androidx.compose.runtime.g.a_3.a()) {
                focusState = MutableFocusState()
                composer.D(focusState)
            }
            composer.K()

            val surfaceModifier = IndicationModifier.indication(this.modifier, this.interactionSource, focusState as androidx.compose.foundation.j)

            val glow = androidx.tv.material3.i.c(this.colors.a_3, this.colors.b, composer, 0)
            val glowWidth = this.colors.b
            // glowFlags is used only by the trace call below; for flags 0x1C00 it is 0x70.
            val glowFlags = this.flags shr 6 and 0x70
            composer.g(-675085083)
            // bloom and indicatorOffset are fixed at 0.0f but still count among the glow keys.
            val bloom = androidx.compose.ui.unit.a.b(0.0f)
            val indicatorOffset = androidx.compose.ui.unit.a.b(0.0f)
            if (androidx.compose.runtime.i.c()) {
                androidx.compose.runtime.i.h(-675085083, glowFlags, -1, "androidx.tv.material3.rememberGlowIndication (Indications.kt:156)")
            }
            val glowKeys = arrayOf<Any?>(
                androidx.compose.ui.graphics.c(glow),
                this.shape,
                androidx.compose.ui.unit.a(glowWidth),
                androidx.compose.ui.unit.a(bloom),
                androidx.compose.ui.unit.a(indicatorOffset)
            )
            composer.g(-568225417)
            var glowChanged = false
            // Using or rather than || makes P see all five keys every pass, even after one reports
            // a change.
            for (index in 0 until 5) {
                glowChanged = glowChanged or composer.P(glowKeys[index])
            }
            var glowIndication = composer.k()
            if (glowChanged || glowIndication == androidx.compose.runtime.g.a_3.a()) {
                glowIndication = GlowIndication(glow, this.shape, glowWidth, indicatorOffset, bloom)
                composer.D(glowIndication)
            }
            composer.K()
            if (androidx.compose.runtime.i.c()) {
                androidx.compose.runtime.i.g()
            }
            composer.K()

            // The glow indication goes on top of the modifier that already carries the
            // MutableFocusState indication.
            val indicationModifier = IndicationModifier.indication(surfaceModifier, this.interactionSource, glowIndication as GlowIndication)

            composer.g(1157296644)
            // A new AlphaProvider is made only when P flags alpha or the slot holds the sentinel;
            // it then feeds ModifierUtils.layout.
            val alphaChanged = composer.P(alpha)
            var backgroundModifier = composer.k()
            if (alphaChanged || backgroundModifier == androidx.compose.runtime.g.a_3.a()) {
                backgroundModifier = AlphaProvider(alpha)
                composer.D(backgroundModifier)
            }
            composer.K()

            val alphaModifier = ModifierUtils.layout(indicationModifier, backgroundModifier as (Any?, Any?, Any?) -> Any?)

            composer.g(-1022034730)
            val baseModifier: androidx.compose.ui.g
            val stateModifier: androidx.compose.ui.g
            // For any colorStyle other than a.d, a StyleHolder indication is added; with a.d,
            // stateModifier is just the empty g.a_3.
            if (this.colorStyle != androidx.tv.material3.a.d) {
                baseModifier = androidx.compose.ui.g.a_3
                composer.g(-492369756)
                var styleHolder = composer.k()
                // No key is checked here, so the first StyleHolder is reused even if colorStyle
                // later changes, unless k() returns the sentinel.
                if (styleHolder == androidx.compose.runtime.g.a_3.a()) {
                    styleHolder = StyleHolder(this.colorStyle)
                    composer.D(styleHolder)
                }
                composer.K()

                stateModifier = IndicationModifier.indication(baseModifier, this.interactionSource, styleHolder as androidx.compose.foundation.j)
            } else {
                baseModifier = androidx.compose.ui.g.a_3
                stateModifier = baseModifier
            }
            composer.K()

            val layeredModifier = alphaModifier.c(stateModifier)
            val surfaceColor = androidx.compose.ui.graphics.c(contentColor)
            composer.g(511388516)
            // Both keys go through P with or so each is checked; the draw uses contentColor while
            // the key is its wrapped form.
            val drawChanged = composer.P(this.shape) or composer.P(surfaceColor)
            var coloredModifier = composer.k()
            if (drawChanged || coloredModifier == androidx.compose.runtime.g.a_3.a()) {
                coloredModifier = ColorDrawModifier(this.shape, contentColor, 1)
                composer.D(coloredModifier)
            }
            composer.K()

            // The background drawing is chained after the alpha and style layers.
            var finalModifier = DrawModifiers.drawBehind(layeredModifier, coloredModifier as (Any?) -> Any?)

            composer.g(511388516)
            // GlowAlphaModifier depends on elevation and shape and becomes the last layer of
            // finalModifier.
            val layerChanged = composer.P(this.elevation) or composer.P(this.shape)
            var alphaProvider = composer.k()
            if (layerChanged || alphaProvider == androidx.compose.runtime.g.a_3.a()) {
                alphaProvider = GlowAlphaModifier(this.elevation, this.shape)
                composer.D(alphaProvider)
            }
            composer.K()

            finalModifier = androidx.compose.ui.graphics.g.a(finalModifier, alphaProvider as (Any?) -> Any?)

            composer.g(733328855)
            val alignment = androidx.compose.ui.b.a_3
            // The outer policy is built from the alignment with true; the inner one below uses
            // false.
            val columnPolicy = androidx.compose.foundation.layout.k.e(alignment.i(), true, composer, 48)

            composer.g(-1323940314)
            val currentDensity = composer.t()
            val glueEntity = androidx.compose.ui.node.g.g_2
            val updater = glueEntity.b()

            // finalModifier reaches the outer node only through ContentWrapper, which is invoked
            // below with columnScope.
            val rowPolicy = androidx.compose.runtime.internal.b.c(-511438721, true, ContentWrapper(finalModifier))

            if (composer.O() == null) {
                androidx.compose.runtime.e.b()
            }
            composer.E()
            // r() chooses between S with the factory from glueEntity.b() and v(); both paths
            // continue to the same setters.
            if (composer.r()) {
                composer.S(updater)
            } else {
                composer.v()
            }

            val nodeUpdater = androidx.compose.runtime.h0.a(composer)
            // h0.d is given the policy with glueEntity.d(), then the density with glueEntity.f();
            // the inner node repeats this order.
            androidx.compose.runtime.h0.d(nodeUpdater, columnPolicy, glueEntity.d())
            androidx.compose.runtime.h0.d(nodeUpdater, currentDensity, glueEntity.f())

            val columnScope = ComposeHolder(composer)
            rowPolicy.invoke(columnScope, composer, 0)

            composer.g(2058660585)

            val contentAlignment = androidx.compose.foundation.layout.m.a

            composer.g(1157296644)
            // Keyed on the constant true, so ConstantScale(1, 16) depends on nothing this class
            // holds.
            val scaleChanged = composer.P(true)
            var boxDrawable = composer.k()
            if (scaleChanged || boxDrawable == androidx.compose.runtime.g.a_3.a()) {
                boxDrawable = ConstantScale(1, 16)
                composer.D(boxDrawable)
            }
            composer.K()

            // Built on baseModifier, which is g.a_3 in both branches, not on finalModifier, so the
            // inner node gets only the ConstantScale layer.
            val drawModifier = androidx.compose.ui.graphics.g.a(baseModifier, boxDrawable as (Any?) -> Any?)
            // boxFlags and contentFlags together reduce to (changedFlags and 0x70) or 6: for
            // changedFlags 0x70, shl 6 gives 0x1C00, the mask keeps it, shr 6 gives 0x70, and or 6
            // gives 0x76.
            val boxFlags = this.changedFlags shl 6 and 0x1c00

            composer.g(733328855)
            val boxPolicy = androidx.compose.foundation.layout.k.e(alignment.i(), false, composer, 0)
            composer.g(-1323940314)
            val boxDensity = composer.t()
            val boxUpdater = glueEntity.b()

            val boxComposable = androidx.compose.runtime.internal.b.c(-511438721, true, ContentWrapper(drawModifier))

            if (composer.O() == null) {
                androidx.compose.runtime.e.b()
            }
            composer.E()
            if (composer.r()) {
                composer.S(boxUpdater)
            } else {
                composer.v()
            }

            val boxNodeUpdater = androidx.compose.runtime.h0.a(composer)
            androidx.compose.runtime.h0.d(boxNodeUpdater, boxPolicy, glueEntity.d())
            androidx.compose.runtime.h0.d(boxNodeUpdater, boxDensity, glueEntity.f())

            val boxScope = ComposeHolder(composer)
            boxComposable.invoke(boxScope, composer, 0)

            composer.g(2058660585)
            val contentFlags = boxFlags shr 6 and 0x70 or 6

            // The caller's content runs inside the inner node with
            // androidx.compose.foundation.layout.m.a as its first argument.
            this.content.invoke(contentAlignment, composer, contentFlags)

            composer.K()
            composer.M()
            composer.K()
            composer.K()
            composer.K()
            composer.M()
            composer.K()
            composer.K()

            if (androidx.compose.runtime.i.c()) {
                androidx.compose.runtime.i.g()
            }
        }
        // Unit is returned from both the skipped branch and the full branch.
        return Unit
    }
}
