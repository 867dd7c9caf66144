package com.galrolin.iptv;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.BorderKt;
import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.AspectRatioKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusChangedModifierKt;
import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.focus.FocusRequesterModifierKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.layout.ContentScale;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextOverflow;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import coil.compose.SingletonAsyncImageKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Content of one series grid cell: the poster with a focus border and a play badge,
 * and the title below it. Clicking opens the series.
 */
public final class SeriesGridItemContent extends Lambda implements Function4 {
    /**
     * Must hold SeriesStream objects, indexed by the grid index passed to invoke.
     */
    final List items;
    /**
     * Compared with each stream's seriesId; only the matching cell receives seriesRestoreFocus.
     */
    final String focusRestoreId;
    final FocusRequester seriesRestoreFocus;
    final Function1 onOpen;

    public SeriesGridItemContent(List items, String focusRestoreId, FocusRequester seriesRestoreFocus,
            Function1 onOpen) {
        // Arity 4: scope, index, composer and the changed flags.
        super(4);
        this.items = items;
        this.focusRestoreId = focusRestoreId;
        this.seriesRestoreFocus = seriesRestoreFocus;
        this.onOpen = onOpen;
    }

    /**
     * Untyped entry point: unboxes index and changed, then delegates; the result is always Unit.
     */
    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyGridItemScope) scope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    /**
     * Composes the cell for items[index]. It reads focusState in several places, so a focus change
     * recomposes this cell.
     */
    public final void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq");
        int dirty;
        // Bits under mask 6 describe scope. If the caller left them unset, scope is compared now
        // and 4 (changed) or 2 (same) is recorded. Bits under mask 0x30 do the same for index,
        // using 32 or 16.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips only when both parameters are marked same, bit 128 is set, bit 1 is clear and the
        // composer allows skipping. For example, changed 0x80 with an equal scope and index gives
        // dirty 0x92 = 146, which skips; changed 0 gives 18, which recomposes.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(699646206, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)");
        }
        // Throws if index is out of range or the element is not a SeriesStream.
        SeriesStream stream = (SeriesStream) items.get(index);
        composer.startReplaceGroup(1273777032);

        // Remembered focus flag of this cell
        composer.startReplaceGroup(1849434622);
        // Created once, false at first, and kept across recompositions of this cell.
        Object focusedValue = composer.rememberedValue();
        if (focusedValue == Composer.Companion_2.getEmpty()) {
            focusedValue = SnapshotStateKt.mutableStateOf$default(false, null, 2, null);
            composer.updateRememberedValue(focusedValue);
        }
        MutableState focusState = (MutableState) focusedValue;
        composer.endReplaceGroup();

        // The cell of the series to restore focus to gets the restore requester
        Modifier baseModifier = Modifier.Companion_2.then(Intrinsics.areEqual(stream.getSeriesId(), focusRestoreId)
                ? FocusRequesterModifierKt.focusRequester(Modifier.Companion_2, seriesRestoreFocus)
                : Modifier.Companion_2);
        // Captures only focusState, which is itself remembered, so one instance serves every
        // recomposition.
        composer.startReplaceGroup(5004770);
        Object focusChangedValue = composer.rememberedValue();
        if (focusChangedValue == Composer.Companion_2.getEmpty()) {
            focusChangedValue = new VodScreensKt$SeriesGrid$2$4$3$1$2$1$1(focusState);
            composer.updateRememberedValue(focusChangedValue);
        }
        Function1 onFocusChanged = (Function1) focusChangedValue;
        composer.endReplaceGroup();
        // The requester and focus listener must stay before clickable so they act on the focus
        // target that clickable provides.
        Modifier focusModifier = FocusChangedModifierKt.onFocusChanged(baseModifier, onFocusChanged);
        composer.startReplaceGroup(-1633490746);
        // Rebuilt when onOpen or the stream instance changes, so a click never opens a stale
        // stream.
        boolean clickInvalid = composer.changed(onOpen) | composer.changedInstance(stream);
        Object clickValue = composer.rememberedValue();
        if (clickInvalid || clickValue == Composer.Companion_2.getEmpty()) {
            clickValue = new VodScreensKt$SeriesGrid$2$4$3$1$2$2$1(onOpen, stream);
            composer.updateRememberedValue(clickValue);
        }
        Function0 onClick = (Function0) clickValue;
        composer.endReplaceGroup();
        Modifier columnModifier = ClickableKt.clickable_XHw0xAI$default(focusModifier, false, null, null, onClick, 7,
                null);

        // Column node
        ComposerKt.sourceInformationMarkerStart(composer, -483455358,
                "CC(Column)P(2,3,1)85@4251L61,86@4317L133:Column.kt#2w3rfo");
        // Children stack from the top and are aligned to the start edge.
        MeasurePolicy policy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(),
                Alignment.Companion_2.getStart(), composer, 0);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh");
        int currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
        Modifier materialized = ComposedModifierKt.materializeModifier(composer, columnModifier);
        Function0<ComposeUiNode> constructor = ComposeUiNode.Companion_2.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        if (!(composer.getApplier() instanceof Applier)) {
            ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        // The first composition creates the layout node; later ones reuse the existing node.
        if (composer.getInserting()) {
            composer.createNode(constructor);
        } else {
            composer.useNode();
        }
        Composer columnUpdater = Updater.constructor_impl(composer);
        Updater.set_impl_2(columnUpdater, policy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
        Updater.set_impl_2(columnUpdater, localMap, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
        Function2 setCompositeKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
        // The key hash is pushed to the node only on insert or when it differs from the remembered
        // one.
        if (columnUpdater.getInserting()
                || !Intrinsics.areEqual(columnUpdater.rememberedValue(), Integer.valueOf(currentCompositeKeyHash))) {
            columnUpdater.updateRememberedValue(currentCompositeKeyHash);
            columnUpdater.apply(currentCompositeKeyHash, setCompositeKeyHash);
        }
        Updater.set_impl_2(columnUpdater, materialized, ComposeUiNode.Companion_2.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -384862393, "C87@4365L9:Column.kt#2w3rfo");
        ColumnScope columnScope = ColumnScopeInstance.INSTANCE;

        // Poster box, bordered while focused
        Modifier boxModifier = BorderKt.border_xT4_qwU$default(
                AspectRatioKt.aspectRatio$default(SizeKt.fillMaxWidth$default(Modifier.Companion_2, 0.0F, 1, null),
                        0.6666667F, false, 2, null),
                Dp.constructor_impl(VodScreensKt.SeriesGrid$lambda$132$lambda$131$lambda$130$lambda$129$lambda$128$lambda$122(focusState)
                        ? 3.0F : 0.0F),
                ColorKt.Color(4294953293L), null, 4, null);
        // aspectRatio 0.6666667 makes width to height 2:3, so a cell 120 dp wide gets a 180 dp
        // poster. The border is 3 dp only while focused and 0 otherwise.
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo");
        // Children sit at top start; minimum constraints are not passed on to them.
        MeasurePolicy boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion_2.getTopStart(), false);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh");
        int currentCompositeKeyHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap localMap2 = composer.getCurrentCompositionLocalMap();
        Modifier materialized2 = ComposedModifierKt.materializeModifier(composer, boxModifier);
        Function0<ComposeUiNode> constructor2 = ComposeUiNode.Companion_2.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        if (!(composer.getApplier() instanceof Applier)) {
            ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        if (composer.getInserting()) {
            composer.createNode(constructor2);
        } else {
            composer.useNode();
        }
        Composer boxUpdater = Updater.constructor_impl(composer);
        Updater.set_impl_2(boxUpdater, boxPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
        Updater.set_impl_2(boxUpdater, localMap2, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
        Function2 setCompositeKeyHash2 = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
        if (boxUpdater.getInserting()
                || !Intrinsics.areEqual(boxUpdater.rememberedValue(), Integer.valueOf(currentCompositeKeyHash2))) {
            boxUpdater.updateRememberedValue(currentCompositeKeyHash2);
            boxUpdater.apply(currentCompositeKeyHash2, setCompositeKeyHash2);
        }
        Updater.set_impl_2(boxUpdater, materialized2, ComposeUiNode.Companion_2.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo");
        BoxScope boxScope = BoxScopeInstance.INSTANCE;
        String cover = stream.getCover();
        String name = stream.getName();
        ContentScale crop = ContentScale.Companion_2.getCrop();
        // The series name doubles as the image's content description; crop fills the 2:3 box
        // without distorting the cover.
        SingletonAsyncImageKt.AsyncImage_gl8XCv8(cover, name,
                SizeKt.fillMaxSize$default(Modifier.Companion_2, 0.0F, 1, null), null, null, null, crop,
                0.0F, null, 0, false, null, composer, 1573248, 0, 4024);

        // Play badge in the middle of the focused poster
        composer.startReplaceGroup(896778643);
        // Shown only while focused; the replace group lets the badge appear and vanish without
        // shifting later slots.
        if (VodScreensKt.SeriesGrid$lambda$132$lambda$131$lambda$130$lambda$129$lambda$128$lambda$122(focusState)) {
            long badgeColor = ColorKt.Color(4278914580L);
            long badgeSize = TextUnitKt.getSp(40);
            FontWeight badgeWeight = FontWeight.Companion.getBold();
            TextKt.Text__4IGK_g("\u25b6",
                    PaddingKt.padding_VpY3zN4(BackgroundKt.background_bw27NRU(boxScope.align(Modifier.Companion_2,
                    Alignment.Companion_2.getCenter()), ColorKt.Color(4294953293L),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12))),
                    Dp.constructor_impl(18), Dp.constructor_impl(8)), badgeColor, badgeSize, null, badgeWeight, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131024);
        }
        composer.endReplaceGroup();
        // Closes the Box content, the poster node, and its Layout and Box markers in reverse order
        // of opening; this order must mirror the starts.
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);

        // Title, highlighted while focused
        String title = stream.getName();
        // Reading focusState here ties the title color to focus changes.
        long titleColor = VodScreensKt.SeriesGrid$lambda$132$lambda$131$lambda$130$lambda$129$lambda$128$lambda$122(focusState)
                ? ColorKt.Color(4278914580L) : ColorKt.Color(4290299102L);
        long titleSize = TextUnitKt.getSp(13);
        FontWeight titleWeight = FontWeight.Companion.getBold();
        int ellipsis = TextOverflow.Companion.getEllipsis_gIe3tQ8();
        // At most two lines, cut with an ellipsis. The focused background is applied before the 10
        // dp padding, so it also covers the padding.
        TextKt.Text__4IGK_g(title,
                PaddingKt.padding_3ABfNKs(SizeKt.fillMaxWidth$default(Modifier.Companion_2, 0.0F, 1, null)
                .then(VodScreensKt.SeriesGrid$lambda$132$lambda$131$lambda$130$lambda$129$lambda$128$lambda$122(focusState)
                ? BackgroundKt.background_bw27NRU$default(Modifier.Companion_2, ColorKt.Color(4294953293L),
                null, 2, null) : Modifier.Companion_2), Dp.constructor_impl(10)), titleColor, titleSize, null,
                titleWeight, null, 0L, null, null, 0L, ellipsis, false, 2, 0, null, null, composer, 199680, 3120,
                120784);
        // Closes the Column content, the column node, and its Layout and Column markers.
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Closes the group opened right after the stream was read.
        composer.endReplaceGroup();
        // Ends tracing only if a trace is running, matching the start above.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
