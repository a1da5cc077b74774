/*
 * Shows the plans screen: a tab bar whose tabs depend on which plan states exist, over a web view
 * showing an HTML page of the plans that match the selected tab's set of states. onCreateView
 * restores saved plan data through PlanDatabase before building the tabs, so the tabs reflect
 * restored states. tabFilters holds one EnumSet per tab at the tab's position, and the initial
 * page, tab selection and theme changes all render through applyFilter. Taps on links starting
 * with "P-" are resolved to a plan and passed to the hosting activity's OnPlanListener.
 */
package app.plans;

import app.main.IdRes;
import app.main.LayoutIds;
import app.reader.BaseEditorFragment;

import app.planmodel.Plan;
import app.planmodel.PlanItem;
import app.planmodel.PlanList;
import app.planmodel.PlanState;

import static app.planmodel.PlanState.AVAILABLE;
import static app.planmodel.PlanState.COMPLETED;
import static app.planmodel.PlanState.STARTED;
import static app.planmodel.PlanState.STOPPED;

import app.navigation.PlaylistSection;

import app.common.ContentWebView;
import app.common.ContentWebViewListener;

import app.util.BitmapUtil;

import app.html.HtmlBuilder;

import app.util.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PlansFragment extends BaseEditorFragment {

  /** The host of the plans screen: a tapped plan ("P-" link) is opened by its id. */
  public interface OnPlanListener {
    void onPlanSelected(String planId);

    /** The plan screens (app.planui) ask the host for these. */
    void onPlanProgressSelected(PlanProgress progress);

    void onPlanReadingSelected(Plan plan, PlanItem reading);

    void showPlanSetup(Plan plan);

    void showPlanStartDate(Plan plan);

    void showPlanReminderTime(Plan plan, int time);

    void onPlanSetupChanged();

    void onPlanSetupUpdated();

    void onPlanSetupFinished(Plan plan);
  }

  private View rootView;
  private ContentWebView planView;
  private TabLayout tabs;
  private OnPlanListener planListener;
  /**
   * Holds EnumSet<PlanState> values in tab order, so a tab position indexes its filter directly;
   * the raw type is why reads are cast.
   */
  private List tabFilters;
  /**
   * True while setupTabs adds tabs, so selection events fired during building do not render a
   * page.
   */
  private boolean tabsUpdating = false;

  static void dispatchTabSelected(PlansFragment f, int x) { f.handleTabSelected(x); }

  // ── WebView Link Handler ──────────────────────────────────────────────────

  protected class LinkHandler extends ContentWebViewListener {
    @Override
    public void onLinkClicked(String href) {
      onPlanLinkClicked(href);
    }
  }

  // ── Lifecycle ─────────────────────────────────────────────────────────────

  public static PlansFragment newInstance() {
    PlansFragment fragment = new PlansFragment();
    return fragment;
  }

  @Override
  public void onThemeChanged() {
    if (rootView != null) rootView.setBackgroundColor(getBackgroundColor());
    if (planView != null) {
      planView.setBackgroundColor(getBackgroundColor());
      // Re-renders the page for the selected tab so it is rebuilt after the theme change; the
      // range check covers -1 when no tab is selected or there are no tabs.
      int selected = tabs.getSelectedTabPosition();
      if (selected >= 0 && selected < tabFilters.size())
        applyFilter((EnumSet<PlanState>) tabFilters.get(selected));
    }
    applyTabColors();
    refreshViews();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnPlanListener; a failed cast is rethrown with a message
    // naming the activity.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      try {
        planListener = (OnPlanListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity + " must implement OnPlanListener");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(LayoutIds.fragment_plans, container, false);
    setupRootView(rootView);
    LinearLayout container2 = (LinearLayout) rootView.findViewById(IdRes.plans_content);

    // Restore saved plan data before building UI
    new PlanDatabase(getContext(), getReader()).restorePlans();

    setupPlanView(container2);
    // Built after restorePlans has run, so hasPlansInState sees saved states rather than defaults.
    setupTabs();
    setSection(PlaylistSection.PLANS);

    // Show first tab initially
    if (!tabFilters.isEmpty()) {
      // Rendered directly because setupTabs suppresses the selection event the first added tab may
      // trigger.
      EnumSet<PlanState> initialFilter = (EnumSet<PlanState>) tabFilters.get(0);
      applyFilter(initialFilter);
    }

    return rootView;
  }

  // ── View Setup ────────────────────────────────────────────────────────────

  private void setupPlanView(LinearLayout container) {
    planView = createWebView(getBackgroundColor());
    planView.setAllowFullScreen(false);
    planView.initialize();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);
    planView.setLayoutParams(lp);
    container.addView(planView);
    planView.setListener(new LinkHandler());
  }

  private void setupTabs() {
    tabsUpdating = true;
    tabs = (TabLayout) rootView.findViewById(IdRes.plans_tabs);
    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        dispatchTabSelected(PlansFragment.this, tab.getPosition());
      }
      @Override public void onTabUnselected(TabLayout.Tab tab) {}
      @Override public void onTabReselected(TabLayout.Tab tab) {}
    });
    tabs.setSelectedTabIndicatorHeight(dpToPx(4));

    // Add tabs dynamically based on available plan states
    PlanList planList = getReader().getPlans();
    tabFilters = new ArrayList();

    // Tabs are added in the order My Plans, Choose Plan, Completed, each only if a matching plan
    // exists; a completed plan appears in both of the last two. For example, with only available
    // and completed plans there are two tabs, Choose at 0 and Completed at 1, and tabFilters holds
    // their sets at the same indexes.
    if (planList.hasPlansInState(STARTED)) {
      TabLayout.Tab t = tabs.newTab();
      t.setText(getLocalizedString("Plans_Tab_My_Plans"));
      tabs.addTab(t);
      tabFilters.add(EnumSet.of(STARTED));
    }
    if (planList.hasPlansInState(AVAILABLE)
        || planList.hasPlansInState(COMPLETED)
        || planList.hasPlansInState(STOPPED)) {
      TabLayout.Tab t = tabs.newTab();
      t.setText(getLocalizedString("Plans_Tab_Choose_Plan"));
      tabs.addTab(t);
      tabFilters.add(EnumSet.of(AVAILABLE, COMPLETED, STOPPED));
    }
    if (planList.hasPlansInState(COMPLETED)) {
      TabLayout.Tab t = tabs.newTab();
      t.setText(getLocalizedString("Plans_Tab_Completed_Plans"));
      tabs.addTab(t);
      tabFilters.add(EnumSet.of(COMPLETED));
    }

    applyTabColors();
    tabsUpdating = false;
  }

  // ── Event Handling ────────────────────────────────────────────────────────

  private void applyFilter(EnumSet<PlanState> filter) {
    String html = getHtmlBuilder().getPlansBuilder().buildPlansPage(filter);
    getPlanView().loadHtml(html);
  }

  private HtmlBuilder getHtmlBuilder() {
    return getReader().getHtmlBuilder();
  }

  private void handleTabSelected(int position) {
    if (!tabsUpdating) {
      // Events while tabsUpdating is set are ignored; onCreateView renders the first tab itself.
      applyFilter((EnumSet<PlanState>) tabFilters.get(position));
    }
  }

  private ContentWebView getPlanView() {
    return planView;
  }

  @Override
  protected LinearLayout getContainer() {
    return (LinearLayout) rootView;
  }

  @Override
  protected LinearLayout getListContainer() {
    return (LinearLayout) rootView.findViewById(IdRes.plans_list);
  }

  @Override
  public int getFragmentType() {
    return 80;
  }

  @Override
  protected int getBackgroundColor() {
    return BitmapUtil.parseColor(getConfig().getStyleProperty("ui.background", "background-color"), Color.WHITE);
  }

  private void applyTabColors() {
    int bgColor = getStyleColor("ui.plans.tabs", "background-color");
    tabs.setBackgroundColor(bgColor);
    // The dark theme uses a fixed light grey indicator instead of the style color.
    if (getReader().getSettings().isDarkTheme()) {
      tabs.setSelectedTabIndicatorColor(0xFFCCCCCC);
    } else {
      int indicatorColor = getStyleColor("ui.plans.tabs", "color");
      tabs.setSelectedTabIndicatorColor(indicatorColor);
    }
    // The same text color is given for checked, unchecked and default states, so selecting a tab
    // does not change its text color.
    int[][] colorStates = new int[][]{
        new int[] {-android.R.attr.state_checked},
        new int[] {android.R.attr.state_checked},
        new int[] {}};
    int textColor = BitmapUtil.parseColor(getConfig().getStyleProperty("ui.plans.tabs.text", "color"), Color.BLACK);
    int[] textColors = new int[]{textColor, textColor, textColor};
    ColorStateList colorStateList = new ColorStateList(colorStates, textColors);
    tabs.setTabTextColors(colorStateList);
  }

  // ── WebView Link Handling ─────────────────────────────────────────────────

  protected void onPlanLinkClicked(String href) {
    // After normalising, the text following "P-" is taken as a plan id; links without the prefix
    // or with an unknown id do nothing.
    href = StringUtils.normalizeLink(href);
    if (href.startsWith("P-")) {
      String code = href.substring(2);
      Plan plan = getReader().getPlans().findById(code);
      if (plan != null) {
        planListener.onPlanSelected(plan.getId());
      }
    }
  }
}
