/*
 * Shows a questionnaire of tags loaded from the local database, grouped by tag type into an
 * expandable list of checkable rows. init builds the groups from tagDao and restores the checks
 * saved in the first MyTrouble row. onChildClick keeps selectedTagIDs, improvedTagIDs and
 * groupCheckCount in step with the checkboxes, and the fourth group is shown only while something
 * in the third group is checked. Submitting runs prepareDataForNextPage through AsyncDataLoader,
 * which scores the answers, derives property ratios, ranks treatments and saves a new MyTrouble
 * through UserUtil. onFinish then opens ResultActivity or returns the score and tag lists to the
 * caller.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.common.UserUtil;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.TroubleTest;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.util.AsyncDataLoader;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.view.ExplainView;
import com.telvenor.ic.base.view.LoadingDialogView;
import com.telvenor.ic.base.view.TestItemView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题量表
 */
public class TestActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {

	private static final String TAG = LogUtil.makeLogTag(TestActivity.class);

	ImageView btnSubmit;
	boolean isImproved = false;
	/**
	 * Highest type among the selected tags, written by calculateScore; it picks the base score and
	 * which weight becomes 1.
	 */
	int maxType = 0;
	/**
	 * Number of checked tags in the third group; getGroupCount hides the last group while this is
	 * zero or less.
	 */
	int groupCheckCount = 0;
	/**
	 * Read from the "FIRST" intent extra; onFinish uses it to choose between opening
	 * ResultActivity and returning data to the caller.
	 */
	boolean isFirst = false;
	LoadingDialogView loadingDialog = null;
	ExplainView explainView;

	Trouble trouble;
	/**
	 * Previous result row: its lasttags seeds the checks in init, and prepareDataForNextPage
	 * replaces it after a submit.
	 */
	MyTrouble myTrouble;
	List<Tag> allTags;
	/**
	 * One pair per non-empty tag type, in type order 1 to 4, holding the group title and its rows
	 * sorted by orderID; the list index is the adapter's group position.
	 */
	List<Pair<String, List<TroubleTest>>> testList;
	TestAdapter testAdapter;
	// 选中的tag id
	ArrayList<Integer> selectedTagIDs;
	// 从选中变为没有选中的tag
	ArrayList<Integer> improvedTagIDs;

	View headerView;
	ExpandableListView testListView;
	View footerView;

	// 排序
	private Comparator<TroubleTest> troubleTestComparator = new Comparator<TroubleTest>() {
		public int compare(TroubleTest object1, TroubleTest object2) {
			// Sorts rows ascending by orderID, so a smaller orderID appears higher in its group.
			return object1.orderID - object2.orderID;
		}
	};

	/** 计算用户身体属性 逻辑 */
	private AsyncDataLoader.Callback getMyTreatmentCallback = new AsyncDataLoader.Callback() {
		// Default that prepareDataForNextPage overwrites in onStart; onFinish returns it to the
		// caller.
		int score = 95;

		@Override
		public void onStart() {
			// The scoring, treatment matching and database writes all happen here, and the result
			// is kept for onFinish.
			score = prepareDataForNextPage();
		}

		@Override
		public void onPrepare() {
			loadingDialog.showLoadingDialog(R.string.loadingresult);
		}

		@Override
		public void onFinish() {
			loadingDialog.dismissDialog();
			// A first run opens the result screen and reports RESULT_FIRST_USER; otherwise the
			// score and both tag lists go back to the caller with RESULT_OK.
			if (isFirst) {
				Intent intent = new Intent(TestActivity.this, ResultActivity.class);
				intent.putExtra("test", true);
				startActivity(intent);
				setResult(RESULT_FIRST_USER);
			} else {
				Intent intent = new Intent();
				intent.putExtra("score", score);
				intent.putExtra("selectTag", selectedTagIDs);
				intent.putExtra("improveTag", improvedTagIDs);
				setResult(RESULT_OK, intent);
			}
			if (testListView != null) {
				testListView = null;
			}
			// References are dropped after finish so the lists and adapter are not held by the
			// closing activity.
			finish();
			allTags = null;
			testAdapter = null;
			testList = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_test);
		loadingDialog = new LoadingDialogView(this);
		TextView tvTitle = (TextView) findViewById(R.id.text_title);
		boolean isShare = getIntent().getBooleanExtra("isShare", false);
		// When asked to share, the social share panel opens with a string resource as both the
		// service key and the share content.
		if (isShare) {
			String content = getString(R.string.TestController_shareRecord);
			UMSocialService service = UMServiceFactory.getUMSocialService(content, RequestType.SOCIAL);
			service.setShareContent(content);
			service.openShare(context, false);
		}

		findViewById(R.id.btn_right).setVisibility(View.GONE);

		headerView = getLayoutInflater().inflate(R.layout.header_test, null);
		footerView = getLayoutInflater().inflate(R.layout.footer_test, null);
		TextView text_warning = (TextView) footerView.findViewById(R.id.text_warning);
		btnSubmit = (ImageView) footerView.findViewById(R.id.btn_submit);
		testListView = (ExpandableListView) findViewById(R.id.testlistview);
		testListView.addHeaderView(headerView);
		testListView.addFooterView(footerView);
		testListView.setOnChildClickListener(this);
		testListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming every group click keeps group headers from collapsing their groups, so
				// expansion is controlled only by init and setGroupVisible.
				return true;
			}
		});

		isFirst = getIntent().getBooleanExtra("FIRST", false);

		explainView = new ExplainView(context) {
			@Override
			protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
				contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The width is set to the exact screen width; the height is left to the content.
				contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// The popup goes on whichever side of the anchor has more room and overlaps it by
				// 8 px. For a 1920 px screen and an anchor at 1200–1300, dyTop 1200 beats dyBottom
				// 620, so y = 1200 − rootHeight + 8.
				int rootHeight = contentView.getMeasuredHeight();
				int dyTop = anchorRect.top;
				int dyBottom = getScreenHeight() - anchorRect.bottom;
				boolean onTop;
				if (dyTop > dyBottom) {
					onTop = true;
				} else {
					onTop = false;
				}
				int y;
				if (onTop) {
					y = anchorRect.top - rootHeight + 8;
				} else {
					y = anchorRect.bottom - 8;
				}
				setWidgetSpecs(y, onTop);
			}
		};
		explainView.setContentView(R.layout.explain_popupview);

		try {
			// 获得病症
			trouble = application.troubleDao.queryBuilder().queryForFirst();
			if (trouble != null) {
				text_warning.setText(trouble.warning);
			}
			// init must run before the title and submit button are set, because it assigns
			// myTrouble and selectedTagIDs.
			init();
			// The back controls are hidden unless an existing MyTrouble has trial 0.
			if (myTrouble != null && myTrouble.trial == 0) {
				tvTitle.setText(R.string.TestController_title);
			} else {
				tvTitle.setText(R.string.hello);
				findViewById(R.id.btn_left).setVisibility(View.GONE);
				findViewById(R.id.back_icon).setVisibility(View.GONE);
			}
			// Submit is enabled when at least one tag is checked, or always when the
			// TestController_MustAnswered string is anything but "true".
			btnSubmit.setEnabled(selectedTagIDs.size() > 0 || !getString(R.string.TestController_MustAnswered).equals("true"));
		} catch (SQLException e) {
			LogUtil.e(TAG, e.getMessage());
		}
	}

	private void init() {
		try {
			boolean expandGroup = false;
			allTags = application.tagDao.queryForAll();
			QueryBuilder<MyTrouble, Integer> queryBuilder = application.myTroubleDao.queryBuilder();
			myTrouble = queryBuilder.queryForFirst();
			if (myTrouble != null) {
				// lasttags holds a JSON array of tag IDs such as "[3,7]", which becomes the
				// initial selection.
				selectedTagIDs = JacksonUtil.getInstance().readValue(myTrouble.lasttags, new TypeReference<ArrayList<Integer>>() {
				});
			}
			// Covers both a missing MyTrouble row and a null result from parsing, so later code
			// can rely on a non-null list.
			if (selectedTagIDs == null) {
				selectedTagIDs = new ArrayList<Integer>();
			}
			improvedTagIDs = new ArrayList<Integer>();
			isImproved = false;
			List<TroubleTest> listType1 = new ArrayList<TroubleTest>();
			List<TroubleTest> listType2 = new ArrayList<TroubleTest>();
			List<TroubleTest> listType3 = new ArrayList<TroubleTest>();
			List<TroubleTest> listType4 = new ArrayList<TroubleTest>();

			testList = new ArrayList<Pair<String, List<TroubleTest>>>();

			for (Tag tag : allTags) {
				TroubleTest test = new TroubleTest();
				// Rows start checked when their tag was in the saved selection.
				test.checked = selectedTagIDs.contains(tag.tagID);
				test.explain = tag.explain;
				test.score = tag.score;
				test.tag = tag.tag;
				test.troubleID = tag.trouble.troubleID;
				test.tagID = tag.tagID;
				test.orderID = tag.orderId;

				// Tags of any other type are skipped and never shown.
				switch (tag.type) {
					case 1:
						listType1.add(test);
						break;
					case 2:
						listType2.add(test);
						break;
					case 3:
						listType3.add(test);
						// Checked third-type tags seed groupCheckCount and request expansion of
						// the group after them.
						if (test.checked) {
							expandGroup = true;
							groupCheckCount++;
						}
						break;
					case 4:
						listType4.add(test);
						break;
				}
			}
			// An empty type adds no group, so the groups after it move down one position.
			if (listType1.size() > 0) {
				Collections.sort(listType1, troubleTestComparator);
				testList.add(new Pair<String, List<TroubleTest>>(getString(R.string.TestController_DescForTagType1), listType1));
			}
			if (listType2.size() > 0) {
				Collections.sort(listType2, troubleTestComparator);
				testList.add(new Pair<String, List<TroubleTest>>(getString(R.string.TestController_DescForTagType2), listType2));
			}
			if (listType3.size() > 0) {
				Collections.sort(listType3, troubleTestComparator);
				testList.add(new Pair<String, List<TroubleTest>>(getString(R.string.TestController_DescForTagType3), listType3));
			}
			if (listType4.size() > 0) {
				Collections.sort(listType4, troubleTestComparator);
				testList.add(new Pair<String, List<TroubleTest>>(getString(R.string.TestController_DescForTagType4), listType4));
			}

			testAdapter = new TestAdapter();
			testListView.setAdapter(testAdapter);
			// Groups 0 and 1 are expanded only where the tag types give them.
			if (testList.size() > 0) {
				testListView.expandGroup(0);
			}
			if (testList.size() > 1) {
				testListView.expandGroup(1);
			}
			// The fourth group is expanded only when third-type tags are already checked, matching
			// getGroupCount, which hides it otherwise.
			if (testList.size() > 2) {
				testListView.expandGroup(2);
				if (expandGroup) {
					testListView.expandGroup(3);
				}
			}
		} catch (SQLException e) {
			LogUtil.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back closes the screen without saving anything.
		if (id == R.id.btn_left) {
			finish();
			allTags = null;
			testAdapter = null;
			testList = null;
		} else if (id == R.id.btn_submit) {
			// Submit runs getMyTreatmentCallback, which shows the loading dialog, computes and
			// saves the result, and then finishes.
			AsyncDataLoader dataLoader = new AsyncDataLoader(getMyTreatmentCallback);
			dataLoader.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the loading dialog from outliving the activity window.
		loadingDialog.dismissDialog();
		super.onDestroy();
	}

	/**
	 * Each tag's property text is a comma list of "name" or "name:weight" entries, and each name
	 * maps to the weight from selected tags divided by the weight from all tags. If selected tag A
	 * has "cold,damp", cold counts 1 in the total and 1/2 in mine; an unselected tag B with
	 * "cold:2" adds 2 to the total, so cold = 0.5/3 ≈ 0.17. Names that appear only on unselected
	 * tags are absent from the result.
	 */
	public Map<String, Double> getProperties() {
		Map<String, Double> allProperty = new HashMap<String, Double>();
		Map<String, Double> myProperty = new HashMap<String, Double>();
		for (Tag tag : allTags) {
			if (TextUtils.isEmpty(tag.property)) {
				continue;
			}
			String[] properties = tag.property.split(",");
			int count = properties.length;
			boolean selected = false;
			if (selectedTagIDs.contains(tag.tagID)) {
				selected = true;
			}
			for (String aProperty : properties) {
				if (TextUtils.isEmpty(aProperty)) {
					continue;
				}
				String[] propertyData = aProperty.split(":");
				if (propertyData == null) {
					continue;
				}
				// A bare name adds 1 to the total but only 1/count to the selected share, where
				// count is the length of that tag's comma list, empty entries included.
				if (propertyData.length == 1) {
					if (allProperty.containsKey(aProperty)) {
						allProperty.put(aProperty, allProperty.get(aProperty) + 1.0);
					} else {
						allProperty.put(aProperty, 1.0);
					}
					if (selected) {
						if (myProperty.containsKey(aProperty)) {
							myProperty.put(aProperty, myProperty.get(aProperty) + 1.0 / count);
						} else {
							myProperty.put(aProperty, 1.0 / count);
						}
					}
				} else if (propertyData.length == 2) {
					String propertyName = propertyData[0];
					// A non-numeric weight throws NumberFormatException, which this method does
					// not catch.
					double propertyWeight = Double.valueOf(propertyData[1]);
					if (allProperty.containsKey(propertyName)) {
						allProperty.put(propertyName, allProperty.get(propertyName) + 1.0 * propertyWeight);
					} else {
						allProperty.put(propertyName, 1.0 * propertyWeight);
					}
					if (selected) {
						if (myProperty.containsKey(propertyName)) {
							myProperty.put(propertyName, myProperty.get(propertyName) + 1.0 * propertyWeight);
						} else {
							myProperty.put(propertyName, 1.0 * propertyWeight);
						}
					}
				}
			}
		}

		Map<String, Double> result = new HashMap<String, Double>();
		for (String p : myProperty.keySet()) {
			// Every key in myProperty was also added to allProperty in the same pass, so the
			// lookup always finds a total.
			result.put(p, myProperty.get(p) / allProperty.get(p));
		}
		return result;
	}

	/**
	 * 计算得分
	 */
	public int calculateScore() {
		// The highest selected type sets the base score and raises that type's weight to 1, while
		// lower types keep 0.15, 0.25 or 0.35. With a type-1 tag scoring 4 and a type-3 tag
		// scoring −10, maxType is 3, so 75 + 0.15·4 + 1·(−10) = 65.6, which rounds to 66. With
		// nothing selected the result is 95.
		List<Tag> selectedTags = new ArrayList<Tag>();
		maxType = 0;
		for (Tag tag : allTags) {
			if (selectedTagIDs.contains(tag.tagID)) {
				selectedTags.add(tag);
				if (maxType < tag.type) {
					maxType = tag.type;
				}
			}
		}

		double score = 95;
		double w1 = 0.15, w2 = 0.25, w3 = 0.35, w4 = 1;
		if (maxType == 1) {
			score = 95;
			w1 = 1;
		} else if (maxType == 2) {
			score = 85;
			w2 = 1;
		} else if (maxType == 3) {
			score = 75;
			w3 = 1;
		} else if (maxType == 4) {
			score = 65;
			w4 = 1;
		}

		for (Tag tag : selectedTags) {
			int type = tag.type;
			double tagScore = tag.score;
			double w = 0.0;
			if (type == 1) {
				w = w1;
			} else if (type == 2) {
				w = w2;
			} else if (type == 3) {
				w = w3;
			} else if (type == 4) {
				w = w4;
			}
			score += w * tagScore;
		}

		// The floor from MinScore applies only when the MinScoreOfType string names the same type
		// as maxType, and never when maxType is 1.
		int minScore = 0;
		switch (maxType) {
			case 2:
				if ("2".equals(getString(R.string.MinScoreOfType))) {
					minScore = Integer.valueOf(getString(R.string.MinScore));
				}
				break;
			case 3:
				if ("3".equals(getString(R.string.MinScoreOfType))) {
					minScore = Integer.valueOf(getString(R.string.MinScore));
				}
				break;
			case 4:
				if ("4".equals(getString(R.string.MinScoreOfType))) {
					minScore = Integer.valueOf(getString(R.string.MinScore));
				}
				break;
		}

		if (score < minScore) {
			score = minScore;
		}

		// Math.round on a double returns a long, so the cast narrows it back to int.
		return (int) Math.round(score);
	}

	/**
	 * 匹配医疗方法
	 */
	public List<Pair<Integer, Treatment>> matchTreatments() {
		// This aliases selectedTagIDs when tags are selected, and uses a sorted copy of all the
		// trouble's tag IDs when none are.
		List<Integer> filterTagIDs = selectedTagIDs;
		// 没有选中的tag时 使用病症的全部tag
		if (filterTagIDs.size() == 0) {
			filterTagIDs = new ArrayList<Integer>();
			for (Tag tag : trouble._tags) {
				filterTagIDs.add(tag.tagID);
			}
			Collections.sort(filterTagIDs);
		}
		List<Pair<Integer, Treatment>> treatments = new ArrayList<Pair<Integer, Treatment>>();

		List<Treatment> treatmentArr;
		try {
			treatmentArr = application.treatmentDao.queryBuilder().orderBy("ZTREATMENTID", true).query();
			for (Treatment t : treatmentArr) {
				int c = t.getScoreFor(filterTagIDs);
				if (c > 0) {
					// Treatments with a positive match count are ranked by that count minus their
					// selectedCount.
					int score = c - t.selectedCount;
					treatments.add(new Pair<Integer, Treatment>(score, t));
				}
				Collections.sort(treatments, treatmentComparator);
			}
		} catch (SQLException e) {
			LogUtil.e(TAG, e.getMessage());
		}
		return treatments;
	}

	private Comparator<Pair<Integer, Treatment>> treatmentComparator = new Comparator<Pair<Integer, Treatment>>() {
		@Override
		public int compare(Pair<Integer, Treatment> object1, Pair<Integer, Treatment> object2) {
			// Orders by score descending, then by methodName descending: (5,"B") comes before
			// (5,"A") because "A".compareTo("B") is negative.
			return object1.first < object2.first ? 1 : object1.first > object2.first ? -1 : object2.second.methodName.compareTo(object1.second.methodName);
		}
	};

	/**
	 * 计算得分结果，创建一条MyTrouble以及属于自己的MyTreamentInfo
	 */
	private int prepareDataForNextPage() {
		// Sorting makes the JSON of the selection comparable with the stored lasttags no matter in
		// what order tags were clicked.
		Collections.sort(selectedTagIDs);
		int finalScore;
		Date now = new Date();
		if (myTrouble != null) {
			String lastTagIDs = myTrouble.lasttags;
			// 选项与上次相同时沿用上次的分数
			if (lastTagIDs != null && lastTagIDs.equals(JacksonUtil.getInstance().writeValueAsString(selectedTagIDs))
					&& now.getTime() - myTrouble.lastTestTime.getTime() > DateUtils.WEEK_IN_MILLIS) {
				finalScore = myTrouble.lastscore;
				return finalScore;
			}
		}
		finalScore = calculateScore();
		Map<String, Double> myPropertys = getProperties();
		List<Pair<Integer, Treatment>> matchedTreatments = matchTreatments();
		UserUtil userInfoUtil = new UserUtil(this);
		userInfoUtil.selectedTagIDs = selectedTagIDs;
		userInfoUtil.now = now;
		User me = userInfoUtil.setUser();
		MyTrouble myTroubleNew = userInfoUtil.setMyTroubleFor(me, finalScore);
		// Two treatments are assigned by default, and the TreamentDoCount resource sets the count
		// once the score is 75 or lower.
		int maxDoCount = 2;
		if (finalScore <= 75) {
			maxDoCount = Integer.valueOf(getString(R.string.TreamentDoCount));
		}
		// UserUtil receives the selection and time through its fields before these calls and saves
		// the user, the new MyTrouble, treatments and the test result.
		List<String> treatmentIDs = userInfoUtil.setMyTreatments(myTroubleNew, matchedTreatments, maxDoCount);
		userInfoUtil.setTestResult(finalScore, matchedTreatments, myTroubleNew, treatmentIDs, myPropertys);
		try {
			myTrouble = myTroubleNew;
			// The new row becomes myTrouble, so a later submit in this activity compares against
			// it.
			application.myTroubleDao.update(myTrouble);
		} catch (SQLException e) {
			LogUtil.e(TAG, e.getMessage());
		}

		return finalScore;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		// Row clicks toggle the checkbox here, and the row's model is then updated to match it.
		checkBox.toggle();

		TroubleTest troubleTest = testAdapter.getChild(groupPosition, childPosition);
		troubleTest.checked = checkBox.isChecked();
		int tagID = troubleTest.tagID;
		if (selectedTagIDs.contains(tagID)) {
			// Boxing with new Integer makes this remove(Object), so the tag ID is matched by value
			// and not used as a list index.
			selectedTagIDs.remove(new Integer(tagID));
			// An unchecked tag moves to improvedTagIDs, and checking it again takes it back out,
			// so that list holds only tags that are currently unchecked.
			improvedTagIDs.add(tagID);
		} else {
			selectedTagIDs.add(tagID);
			improvedTagIDs.remove(new Integer(tagID));
		}
		// Checks in the group at position 2 control whether the fourth group is visible.
		if (groupPosition == 2) {
			setGroupVisible(checkBox.isChecked());
		}
		btnSubmit.setEnabled(selectedTagIDs.size() > 0 || !getString(R.string.TestController_MustAnswered).equals("true"));
		return true;
	}

	/**
	 * The first check in the third group refreshes the adapter, so getGroupCount includes the
	 * fourth group, and then expands it. When the last check is removed, every fourth-group row is
	 * cleared and its checked tags move to improvedTagIDs before the group is hidden. Both
	 * branches assume testList has four groups.
	 */
	private void setGroupVisible(boolean visible) {
		if (visible) {
			groupCheckCount++;
			if (groupCheckCount == 1) {
				testAdapter.notifyDataSetChanged();
				testListView.expandGroup(3);
			}
		} else {
			groupCheckCount--;
			if (groupCheckCount == 0) {
				int count = testList.get(3).second.size();
				for (int i = 0; i < count; i++) {
					TroubleTest test = testList.get(3).second.get(i);
					test.checked = false;
					int tagID = test.tagID;
					if (selectedTagIDs.contains(tagID)) {
						selectedTagIDs.remove(new Integer(tagID));
						improvedTagIDs.add(tagID);
					}
				}
				testAdapter.notifyDataSetChanged();
			}
		}
	}

	public class TestAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			// With more than two groups the last is left out while groupCheckCount is zero or
			// less, so four groups with no third-group checks report 3.
			int count = testList.size();
			if (count > 2)
				if (groupCheckCount <= 0) {
					count--;
				}
			return count;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return testList.get(groupPosition).second.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The group's position serves as its object, and getGroupView reads the title from
			// testList.
			return groupPosition;
		}

		@Override
		public TroubleTest getChild(int groupPosition, int childPosition) {
			return testList.get(groupPosition).second.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// IDs are positions, and group and row positions do not change while the screen is
			// open.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.header_section_test, null);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.text_section);
			tvTitle.setText(testList.get(groupPosition).first);
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// These branches only log and do not affect the row.
			if (childPosition == getChildrenCount(groupPosition) - 1) {
				LogUtil.w(TAG, "last child:" + childPosition + "," + isLastChild);
			} else {
				LogUtil.w(TAG, "child:" + childPosition);
			}
			TestItemView testItemView;
			// A recycled row keeps its TestItemView in the tag, so the inner views are looked up
			// only once.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_test, null);
				testItemView = new TestItemView(context, convertView);
				convertView.setTag(testItemView);
			} else {
				testItemView = (TestItemView) convertView.getTag();
			}
			// The footer line appears only under the last row of each group.
			if (isLastChild) {
				testItemView.testfootline.setVisibility(View.VISIBLE);
			} else {
				testItemView.testfootline.setVisibility(View.GONE);
			}
			final TroubleTest test = testList.get(groupPosition).second.get(childPosition);
			testItemView.tvTrouble.setText(test.tag);
			testItemView.check.setChecked(test.checked);
			// The info icon shows the explain popup anchored at the icon, holding this row's
			// explanation text.
			testItemView.imgInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					explainView.content = test.explain;
					explainView.show(v);
				}
			});
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
