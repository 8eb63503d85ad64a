/*
 * Shows the shop's product menu as a paged list of directories and products, and turns taps and
 * menus into edits on it. A long-press stores the row in contextItemPosition and opens a context
 * menu whose group id separates directory rows (0) from product rows (1); onContextItemSelected
 * then runs the chosen entry. The options popup maps string keys to numeric codes that
 * onOptionsItemSelected(int) runs for cut/paste, adding, scanning and importing. Edits the server
 * accepts reload the menu before the adapter and the empty-page tip are refreshed.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.ui.window.OptionsPopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.product.CreateProductActivity;
import com.pelvorio.kuaima.setup.product.ImportMenuWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageListView extends ListView {

	NavigateActivity		activity;
	int						contextItemPosition = -1;	// 正在被操作的菜单项索引
	/**
	 * Created once in onCreate; holds the current page, the sub-page count and the cut item
	 * (theCuttedItem) that the menus below read.
	 */
	PageAdapter				adapter = null;

	/**
	 * The context is cast to NavigateActivity, so this view can only be inflated inside such an
	 * activity; any other context throws ClassCastException.
	 */
	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		onCreate((NavigateActivity) context);
	}

	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		onCreate((NavigateActivity) context);
	}

	public PageListView(Context context) {
		this(context, null);

		onCreate((NavigateActivity) context);
	}

	/**
	 * Wires the click listeners and the adapter; the listeners use the adapter field, which is
	 * assigned later in this method.
	 */
	private void onCreate(NavigateActivity activity) {

		this.activity = activity;

		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
				// Recorded so that onCreateContextMenu and onContextItemSelected act on the same
				// row.
				contextItemPosition = pos;
				showContextMenu();
				return true;
			}
		});

		this.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The adapter gets the click first; when its onItemClick returns true the click is
				// consumed, otherwise the row view goes to the activity's onClick.
				if (adapter.onItemClick(pos)) return;

				PageListView.this.activity.onClick(view);
			}
		});

		adapter = new PageAdapter(activity, KuaimaBaseApplication.theOne.isRestaurant(),
				KuaimaBaseApplication.theOne.menu, 0, 2) {

			@Override
			public void onPageChanged(int pageId, int pageCount, String path) {
				// The root page (id 0) is titled with the menu label plus "目录"; any deeper page
				// shows its path.
				PageListView.this.activity.setTitle(pageId == 0 ? (KuaimaBaseApplication.theOne.getMenuLabel() + "目录")
						: path);

				// 已有菜单项正在剪贴，且进入了没有下级目录或只有1个下级目录的页面，提示完成粘贴动作
				if (theCuttedItem != null && theCuttedItem.page_id != getCurrentPageId() && getSubPageCount() <= 1) {
					// After a 500 ms delay on the root view the options menu opens, and
					// onPrepareOptionsMenu then offers paste and cancel because the cut item's
					// page differs from the current one.
					PageListView.this.getRootView().postDelayed(new Runnable() {
						public void run() {
							PageListView.this.activity.openOptionsMenu();
						}
					}, 500);
				}
			}
		};

		this.setAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		// Still -1 until the first long-press, so no menu is built.
		if (contextItemPosition < 0) return;

		menu.clear();

		PageAdapter.ItemInfo itemInfo = adapter.getItemInfo(contextItemPosition);

		menu.setHeaderTitle(itemInfo.name);
		// Rows before getSubPageCount() are directories and later rows are products. Item ids are
		// shared with onContextItemSelected: 1 cut, 2 rename, 3 delete, 4 page setup, 5 print
		// price labels; the row index is passed as the order.
		if (contextItemPosition < adapter.getSubPageCount()) {

			// 若是系统目录，则不显示剪切&删除选项
			JSONObject jtemp = KuaimaShouyinApplication.theOne.menu.findMenuPage(itemInfo.item_id, null);
			// When findMenuPage returns null, only page setup and price labels are offered.
			if (null != jtemp && jtemp.optInt("type") != 100) {
				menu.add(0, 1, contextItemPosition, R.string.menu_cut);
				menu.add(0, 2, contextItemPosition, R.string.menu_rename);
				menu.add(0, 3, contextItemPosition, R.string.menu_delete);
			}

			menu.add(0, 4, contextItemPosition, "页面设置");
			menu.add(0, 5, contextItemPosition, R.string.menu_print_price_label);
		}
		else {
			menu.add(1, 1, contextItemPosition, R.string.menu_cut);
			menu.add(1, 3, contextItemPosition, R.string.menu_delete);

			menu.add(1, 5, contextItemPosition, R.string.menu_print_price_label);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId(), itemId = item.getItemId();
		// Uses the row from the last long-press, so this relies on onCreateContextMenu having run
		// for that same position.
		final PageAdapter.ItemInfo info = adapter.getItemInfo(contextItemPosition);

		if (groupId == 0) {
			if (itemId == 1) { // 剪切
				adapter.startCutting(contextItemPosition);
				this.activity.toast("剪切中...");
			}
			else if (itemId == 2) {
				// Passing the item's own non-zero id makes setSubPage update that directory rather
				// than create one.
				setSubPage("修改类目名称", info.item_id, info.name);
			}
			else if (itemId == 3) {
				this.activity.confirm(String.format("您确定要删除[%s]吗？", info.name), new MyDialog.IYESNO() {
					public void yes() {
						// Runs only after the user confirms; the directory's page_id travels with
						// its item id.
						ShopApplication.theOne.session.rpc(18, info.item_id, new Object[][] { { "page_id",
								info.page_id } }, new IResponse() {
							public void onResponse(boolean bOK, Object[] result) {
								if (!bOK) {
									activity.alert("删除失败！");
									return;
								}

								// The response carries an Integer status in result[0]; any
								// non-zero value comes with a message in result[1] that is shown
								// as an alert.
								int iResult = (Integer) result[0];
								if (iResult != 0) {
									activity.alert((String) result[1]);
									return;
								}

								KuaimaBaseApplication.theOne.setHostReviseID(result, 2);
								activity.toast("删除成功");
								reloadPage();
							}
						}, activity);
					}

					public void no() {
					}
				});
			}
			else if (itemId == 4) {
				// The page setup action receives the directory's item id as its page_id.
				this.activity.doAction(Api.buildURL("page_setup", new Object[] { "page_id", info.item_id }));
			}
			else if (itemId == 5) {
				KuaimaShouyinApplication.theOne.printPriceLabels(info.item_type, info.item_id, activity);
			}
		}
		else { // 在产品列表中长按
			if (itemId == 1) { // 剪切
				adapter.startCutting(contextItemPosition);
				this.activity.toast("剪切中...");
			}
			else if (itemId == 3) {
				this.activity.confirm(String.format("您确定要删除[%s]吗？", info.name), new MyDialog.IYESNO() {
					public void yes() {
						// Products are deleted by item id alone, with no page argument.
						ShopApplication.theOne.session.rpc(19, info.item_id, new IResponse() {
							public void onResponse(boolean bOK, Object[] result) {
								if (!bOK) {
									activity.alert("删除失败！");
									return;
								}

								int iResult = (Integer) result[0];
								if (iResult != 0) {
									activity.alert((String) result[1]);
									return;
								}

								KuaimaBaseApplication.theOne.setHostReviseID(result, 2);
								activity.toast("删除成功");
								reloadPage();
							}
						}, activity);
					}

					public void no() {
					}
				});
			}
			else if (itemId == 5) {
				KuaimaShouyinApplication.theOne.printPriceLabels(info.item_type, info.item_id, activity);
			}
		}

		return true;
	}

	/**
	 * Builds a native menu whose numeric item ids match onOptionsItemSelected(int); paste appears
	 * only when the cut item came from another page.
	 */
	public boolean onPrepareOptionsMenuBak(Menu menu) {
		menu.clear();

		if (adapter.theCuttedItem != null && adapter.theCuttedItem.page_id != adapter.getCurrentPageId())
			menu.add(0, 1, 0, R.string.menu_paste);

		// 如果当前在系统目录内，显示”添加新项“菜单
		JSONObject jCurrent = KuaimaShouyinApplication.theOne.menu.findMenuPage(adapter.getCurrentPageId(), null);
		if (null != jCurrent && jCurrent.optInt("type") == 100) {
			menu.add(0, 2, 0, "添加新项");
			menu.add(0, 4, 0, "扫码商品");
			if (null != KuaimaShouyinApplication.theOne.importable_attachments && KuaimaShouyinApplication.theOne.importable_attachments.length() > 0)
				menu.add(0, 6, 0, "导入常用项");
		}
		else {
			if (KuaimaBaseApplication.theOne.isBeauty()) menu.add(0, 5, 0, "添加项目");
			menu.add(0, 2, 0, "添加" + KuaimaBaseApplication.theOne.getProductLabel());

			if (adapter.getCurrentPageId() >= 0) menu.add(0, 3, 0, R.string.menu_add_category);

			menu.add(0, 4, 0, "扫码商品");

			if (KuaimaShouyinApplication.theOne.has_import_menu) menu.add(0, 7, 0,
					"导入" + KuaimaBaseApplication.theOne.getProductLabel());
		}

		return true;
	}

	/**
	 * A full server reload happens only when the host menu is marked invalid; otherwise the
	 * adapter just redraws from the loaded menu.
	 */
	public void refresh() {
		if (KuaimaBaseApplication.theOne.isHostMenuInvalidated())
			reloadPage();
		else
			refreshPage();
	}

	// 粘贴
	void onPaste() {
		// Requires a cut item; the popup offers paste only in that state. The move sends its type
		// plus the source page, target page and item id.
		activity.rpc(17, adapter.theCuttedItem.item_type, new Object[][] { { "from", adapter.theCuttedItem.page_id },
				{ "to", adapter.getCurrentPageId() }, { "id", adapter.theCuttedItem.item_id } }, new IResponse() {
			public void onResponse(boolean bOK, Object[] result) {
				if (!bOK) {
					activity.alert("粘贴失败！");
					return;
				}

				int iResult = (Integer) result[0];
				if (iResult != 0) {
					activity.alert((String) result[1]);
					return;
				}

				// The cut state is cleared only after success, so a failed paste keeps the item
				// ready to retry.
				adapter.theCuttedItem = null;
				activity.toast("粘贴成功！");
				reloadPage();
			}
		});
	}

	/**
	 * cate is 10 or 1 for a product (restaurant or not), 2 for a project and 3 for a set; every
	 * Bundle value is passed as a string, with product_id "0".
	 */
	void onAddProduct(int cate) {
		Bundle args = new Bundle();

		args.putString("page_id", String.format("%d", adapter.getCurrentPageId()));
		args.putString("product_id", "0");
		args.putString("product_cate", String.format("%d", cate));

		activity.Goto(CreateProductActivity.class, false, args, 0);
	}

	void onImportAttachment() {
		JSONArray ja = new JSONArray();// 备选项
		JSONArray jaSel = new JSONArray();// 已选项

		// Offers only importable attachments whose product_name is not yet in the menu.
		for (int i = 0; i < KuaimaShouyinApplication.theOne.importable_attachments.length(); i++) {
			JSONObject item = KuaimaShouyinApplication.theOne.importable_attachments.optJSONObject(i);
			String item_name = item.optString("product_name");
			if (null != KuaimaBaseApplication.theOne.menu.findAttachment(item_name)) continue;
			ja.put(item_name);
		}

		// When all of them already exist, a toast is shown instead of an empty selection.
		if (ja.length() == 0) {
			this.activity.toast("无可导入项目");
			return;
		}

		// jaSel stays empty, so no entry starts preselected.
		activity.doAction(activity.multiSelectAction("常用附加项", "请选择需要导入的附加项", jaSel, ja));
	}

	// 从本地菜单库导入商品
	void onImportMenu() {

		// The import window opens only after the importable list reloads; a failure is shown as a
		// toast.
		KuaimaShouyinApplication.theOne.reloadImportableItems(3, new IOKFAILED() {
			public void ok() {
				activity.popupWindow(ImportMenuWindow.class, null, Gravity.CENTER, false);
			}

			public void failed(String err) {
				NetApp.toast(err);
			}
		}, activity);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		return onOptionsItemSelected(item.getItemId());
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// While an item is cut only cancel and paste are offered, and only on a page other than
		// its source; on the source page the list stays empty.
		ArrayList<OptionsPopupWindow.MenuInfo> menuItems = new ArrayList<OptionsPopupWindow.MenuInfo>();

		if (null != adapter.theCuttedItem) {
			if (adapter.theCuttedItem.page_id != adapter.getCurrentPageId()) {
				menuItems.add(new OptionsPopupWindow.MenuInfo("取消粘贴", R.raw.paste, "cancel_cut"));
				menuItems.add(new OptionsPopupWindow.MenuInfo("粘贴", R.raw.paste, "paste"));
			}
		}
		else { // 如果当前在系统目录内，显示”添加新项“菜单
			JSONObject jCurrent = KuaimaShouyinApplication.theOne.menu.findMenuPage(adapter.getCurrentPageId(),
					null);
			if (null != jCurrent && jCurrent.optInt("type") == 100) {
				menuItems.add(new OptionsPopupWindow.MenuInfo("添加新项", R.raw.add_product, "add_product"));
				menuItems.add(new OptionsPopupWindow.MenuInfo("扫码商品", R.raw.scan_product, "scan_product"));
				if (null != KuaimaShouyinApplication.theOne.importable_attachments
						&& KuaimaShouyinApplication.theOne.importable_attachments.length() > 0)
					menuItems.add(new OptionsPopupWindow.MenuInfo("导入\n常用项", R.raw.import_attachment, "import_attachment"));
			}
			else {
				menuItems.add(new OptionsPopupWindow.MenuInfo("添加" + KuaimaBaseApplication.theOne.getProductLabel(),
						R.raw.add_product, "add_product"));
				menuItems.add(new OptionsPopupWindow.MenuInfo("扫码商品", R.raw.scan_product, "scan_product"));
				if (KuaimaBaseApplication.theOne.isBeauty())
					menuItems.add(new OptionsPopupWindow.MenuInfo("添加项目", R.raw.add_project, "add_project"));
				if (adapter.getCurrentPageId() >= 0)
					menuItems.add(new OptionsPopupWindow.MenuInfo("添加目录", R.raw.add_folder, "add_folder"));
				menuItems.add(new OptionsPopupWindow.MenuInfo("添加套餐", R.raw.add_productset, "add_product_set"));

				if (KuaimaShouyinApplication.theOne.has_import_menu)
					menuItems.add(new OptionsPopupWindow.MenuInfo("导入" + KuaimaBaseApplication.theOne.getProductLabel(), R.raw.download, "import_product"));
			}
		}

		activity.createOptionsMenu(menuItems, new Waiter.IWaitListener<String>() {

			@Override
			public void onResult(String result) {
				// Stays -1 for an unknown key, so nothing is dispatched.
				int codeItemId = -1;
				if (result.equals("cancel_cut")) {
					codeItemId = 8;
				}
				else if (result.equals("paste")) {
					codeItemId = 1;
				}
				else if (result.equals("add_product")) {
					codeItemId = 2;
				}
				else if (result.equals("add_folder")) {
					codeItemId = 3;
				}
				else if (result.equals("scan_product")) {
					codeItemId = 4;
				}
				else if (result.equals("add_project")) {
					codeItemId = 5;
				}
				else if (result.equals("import_attachment")) {
					codeItemId = 6;
				}
				else if (result.equals("import_product")) {
					codeItemId = 7;
				}
				else if (result.equals("add_product_set")) {
					codeItemId = 9;
				}

				if (codeItemId > 0) onOptionsItemSelected(codeItemId);

			}
		});

		return true;
	}

	/**
	 * Shared by the popup and native menus: 1 paste, 2 add product, 3 add directory, 4 scan, 5 add
	 * project, 6 import attachments, 7 import from menu library, 8 cancel cut, 9 add set. Unknown
	 * ids return false.
	 */
	public boolean onOptionsItemSelected(int id) {
		if (1 == id)
			onPaste();
		else if (2 == id)
			onAddProduct(KuaimaShouyinApplication.theOne.isRestaurant() ? 10 : 1);
		else if (3 == id)
			setSubPage("添加目录", 0, "");
		else if (4 == id)
			activity.scan(1);
		else if (5 == id)
			onAddProduct(2);
		else if (6 == id)
			onImportAttachment();
		else if (7 == id)
			onImportMenu();// 从本地菜单库导入商品
		else if (8 == id) {
			// Dropping the cut item and refreshing removes the paste entries from the next menu.
			adapter.theCuttedItem = null;
			refresh();
		}
		else if (9 == id) {
			onAddProduct(3);
		}
		else
			return false;

		return true;
	}

	// 逐个导入附加项，全部完成后回调 onOK
	void addAttachments(final List<?> attachment_names, final IOF iof) {

		// An empty list returns without calling iof, so neither onOK nor onFailed fires.
		if (attachment_names.size() == 0) return;

		final String item_name = attachment_names.get(0).toString();
		JSONObject item = null;
		// Looks up the first importable entry whose product_name equals the head name.
		for (int i = 0; i < KuaimaShouyinApplication.theOne.importable_attachments.length(); i++) {
			JSONObject jtemp = KuaimaShouyinApplication.theOne.importable_attachments.optJSONObject(i);
			if (item_name.equals(jtemp.optString("product_name"))) {
				item = jtemp;
				break;
			}
		}

		if (null == item) {
			if (null != iof) iof.onFailed("无效的附加项:" + item_name);
			return;
		}

		// An attachment already in the menu stops the whole batch, not only this name.
		if (null != KuaimaShouyinApplication.theOne.menu.findAttachment(item_name)) {
			if (null != iof) iof.onFailed("附加项已存在:" + item_name);
			return;
		}

		// Uploads one item at a time and recurses only after success. With ["A","B"]: A is saved
		// and removed, leaving ["B"]; B is saved and removed, leaving [], and onOK runs. If B
		// fails, A stays saved and onFailed gets the error.
		KuaimaShouyinApplication.theOne.updateProductInfo(0, item, new IOKFAILED() {
			public void ok() {
				// Removes from the caller's list, so it must be mutable; the shrinking list is the
				// loop counter.
				attachment_names.remove(0);

				if (attachment_names.size() == 0) {
					if (null != iof) iof.onOK();
				}
				else
					addAttachments(attachment_names, iof);

			}

			public void failed(String err) {
				if (null != iof) iof.onFailed(err);
			}
		}, activity);
	}

	/**
	 * Imports the selected names one by one, then reloads the menu and refreshes; any failure
	 * shows an alert.
	 */
	public void onSelectResult(BasePopupWindow bpw, String name, List<?> result) {

		addAttachments(result, new IOF() {
			public void onOK() {
				KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
					public void ok() {
						NetApp.toast("导入成功");
						refresh();
					}

					public void failed(String err) {
						activity.alert(err);
					}
				}, activity);
			}

			public void onFailed(String err) {
				activity.alert(err);
			}
		});
	}

	public boolean onBarcodeScanned(InputerControl model, String barcode) {
		// A null or empty barcode returns false; any other value is looked up relative to the
		// current page.
		return barcode == null || barcode.isEmpty() ? false : KuaimaShouyinApplication.theOne.showProductByBarcode(
				barcode, adapter.getCurrentPageId(), activity);
	}

	/**
	 * set_page_id 0 creates a new directory under the current page; any other id renames that
	 * page. p pre-fills the input.
	 */
	private void setSubPage(String title, final int set_page_id, String p) {

		MyDialog.input_or_cancel_text(activity, title, p, new MyDialog.IINPUTCANCEL() {

			@Override
			public boolean check(String result) {
				// Rejects whitespace-only names, which keeps the dialog from accepting them.
				return result.trim().length() > 0;
			}

			public void input(String result) {
				if (result.length() == 0) return;

				// The current page becomes the parent and page_show is fixed at 1.
				JSONObject data = JSONHelper.toJsonObject(new Object[][] { { "page_id", set_page_id },
						{ "page_show", 1 }, { "page_name", result }, { "page_pid", adapter.getCurrentPageId() } });

				ShopApplication.theOne.session.rpc(16, 0, data, new IResponse() {
					public void onResponse(boolean bOK, Object[] result) {
						// A transport failure ends here without an alert.
						if (!bOK) return;

						int iResult = (Integer) result[0];
						if (iResult != 0) {
							activity.alert((String) result[1]);
							return;
						}

						KuaimaBaseApplication.theOne.setHostReviseID(result, 3);
						// The same set_page_id test picks the add or rename message.
						activity.toast(set_page_id == 0 ? "添加成功！" : "修改成功");
						reloadPage();
					}
				}, activity);
			}

			public void cancel() {
			}
		});
	}

	/**
	 * Loads the whole menu again before redrawing; a load error is shown as an alert and the list
	 * is left unchanged.
	 */
	void reloadPage() {
		KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
			public void ok() {
				refreshPage();
			}

			public void failed(String err) {
				activity.alert(err);
			}
		}, activity);
	}

	void refreshPage() {
		adapter.refresh();

		// The setup tip appears only on the root page while it has no products; any other state
		// clears it.
		if (adapter.getCurrentPageId() == 0
				&& KuaimaBaseApplication.theOne.menu.getProductCount(0) == 0)
			activity.showTip("在这里您可添加或导入可供销售的产品，还可以为它们创建多级目录结构，添加一个试试吧！", "添加产品");
		else
			activity.showTip(null, null);
	}

	/**
	 * Delegates page changes to the adapter, which reports them through onPageChanged.
	 */
	public void setPage(int page_id) {
		adapter.setPage(page_id);
	}
	
	/**
	 * The adapter's result says whether it consumed the back key.
	 */
	public boolean onBackspace() {
		return adapter.onBackspace();
	}

}
