/*
 * Shows one staff account, either as an editable form for a new account or as read-only rows for
 * an existing one. onCreate parses a "user_id" string extra. A positive id loads the record from
 * the application's user cache; otherwise a fresh JSONObject starting with user_status 1 is used.
 * The anonymous MultiCellAdapter chooses its rows and their rendering by whether user_id is 0.
 * user_info is the state shared by all steps: saveViewData copies edit boxes into it,
 * onActivityResult writes single-field results into it, and onOK validates it, sends it through
 * rpc 51 and then reloads the user cache.
 */
package com.pelvorio.kuaima.setup.staff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends NavigateActivity {
	ListView listview = null;
	MultiCellAdapter adapter = null;
	JSONObject user_info = null;
	/**
	 * Stays 0 when the extra is absent. A negative parsed id also gets a fresh record, but because
	 * it is not 0 the title and row table follow the existing-user branch.
	 */
	int user_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker);
		listview = (ListView) findViewById(R.id.listview);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("user_id")) {
			// The id arrives as a string extra, so a missing or non-numeric value makes
			// Integer.parseInt throw NumberFormatException here.
			user_id = Integer.parseInt(extras.getString("user_id"));
			if (user_id > 0) {
				user_info = KuaimaBaseApplication.theOne.findUser(user_id);
			} else {
				user_info = new JSONObject();
				try {
					user_info.put("user_status", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			user_info = new JSONObject();
			try {
				user_info.put("user_status", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setTitle(user_id == 0 ? "添加店员" : "店员信息");

		// Each row item is an Object[] from getItems: element 0 is the row key tested in
		// renderView, element 1 the layout id and, for "sep" rows, element 2 the section title.
		adapter = new MultiCellAdapter<Object[]>(this) {
            @Override
            public void renderView(int position, Object[] itemInfo, View view) {
                Object cellBuilder = itemInfo[0];

                if ("user_code".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "工    号:", view);
                    Object value = UserActivity.this.getItemValue(itemInfo[0].toString());

                    // A new user gets a prefilled edit box that saveViewData later reads back. An
                    // existing user gets a plain value plus a tag URL carrying the field name,
                    // title, current value and request code 1005, which is a code onActivityResult
                    // accepts.
                    if (user_id == 0) {
                        UserActivity.this.set(R.id.et_value, value, view);
                        EditText et = (EditText) view.findViewById(R.id.et_value);
                        et.setHint("请输入店员工号");
                    } else {
                        UserActivity.this.set(R.id.tv_value, value, view);
                        view.setTag(Api.buildURL("input",
                                "request_code", 1005,
                                "name", "user_code",
                                "title", "工号",
                                "default", value));
                    }
                } else if ("user_name".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "姓    名:", view);

                    // value is read once and reused as the "default" in the tag URL, so the tag
                    // holds the value shown when the row was rendered.
                    Object value = UserActivity.this.getItemValue(itemInfo[0].toString());

                    if (user_id == 0) {
                        UserActivity.this.set(R.id.et_value, UserActivity.this.getItemValue("user_name"), view);
                        EditText et = (EditText) view.findViewById(R.id.et_value);
                        et.setHint("请输入店员姓名");
                    } else {
                        UserActivity.this.set(R.id.tv_value, UserActivity.this.getItemValue(itemInfo[0].toString()), view);
                        view.setTag(Api.buildURL("input",
                                "request_code", 1005,
                                "name", itemInfo[0],
                                "title", "姓名", "default", value));
                    }
                } else if ("user_phone".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "登入账号(手机号):", view);
                    boolean isAdmin = false;
                    Object value = UserActivity.this.getItemValue(itemInfo[0].toString());

                    if (user_id == 0) {
                        UserActivity.this.set(R.id.et_value, UserActivity.this.getItemValue("user_phone"), view);
                        EditText et = (EditText) view.findViewById(R.id.et_value);
                        // Switches the edit box to the phone keypad; onOK still does the length
                        // and format checks.
                        et.setInputType(InputType.TYPE_CLASS_PHONE);
                        UserActivity.this.setReadOnly(et, isAdmin);
                        et.setHint("手机号将被用作登入账号");
                    } else {
                        UserActivity.this.set(R.id.tv_value, UserActivity.this.getItemValue("user_phone"), view);
                        view.setTag(Api.buildURL("input", "request_code", 1005,
                                "name", itemInfo[0],
                                "title", "登入账号",
                                "default", value));
                    }
                } else if ("user_role".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "店员角色:", view);
                    UserActivity.this.set(R.id.tv_value, UserActivity.this.getItemValue("user_role_name"), view);
                } else if ("user_status".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "登入许可:", view);
                    Object value = UserActivity.this.getItemValue(itemInfo[0].toString());

                    if (user_id == 0) {
                        UserActivity.this.set(R.id.cb_value, UserActivity.this.getItemValue("user_status"), view);
                        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_value);
                        cb.setText(" 是否允许登入本店");
                        boolean isAdmin = false;
                        UserActivity.this.setReadOnly(cb, isAdmin);
                    } else {
                        // The options pair 1 with the allowed label and 0 with the forbidden one,
                        // and the same array is both shown and passed in the tag. For example, a
                        // stored user_status of 1 maps through toMap to the allowed label in the
                        // value cell.
                        JSONArray ja = JSONHelper.toJsonArraysByPairs(1, "许可", 0, "禁止");
                        UserActivity.this.set(R.id.tv_value, JSONHelper.arrays(ja).toMap().get(value), view);
                        // Unlike the input rows, this tag uses request code 1006, the other code
                        // onActivityResult handles.
                        view.setTag(Api.buildURL("check", "name", itemInfo[0],
                                "title", "登入许可",
                                "value", value, "options", ja,
                                "request_code", String.format("%d", 1006)));
                    }
                } else if ("user_pswd".equals(cellBuilder)) {
                    UserActivity.this.set(R.id.tv_name, "初始密码:", view);
                    Object value = UserActivity.this.getItemValue(itemInfo[0].toString());

                    if (user_id == 0) {
                        UserActivity.this.set(R.id.et_value, UserActivity.this.getItemValue("user_pswd"), view);
                        EditText et = (EditText) view.findViewById(R.id.et_value);
                        et.setInputType(InputType.TYPE_CLASS_TEXT);
                        et.setHint("");
                    } else {
                        UserActivity.this.set(R.id.tv_value, UserActivity.this.getItemValue("user_pswd"), view);
                        view.setTag(Api.buildURL("input", "request_code", 1005,
                                "name", itemInfo[0],
                                "title", "初始密码",
                                "default", value));
                    }
                } else if ("sep".equals(cellBuilder)) {
                    // The existing-user table has two "sep" rows with the same key, so only their
                    // third element, the section title, tells them apart.
                    UserActivity.this.set(R.id.tv_title, itemInfo[2], view);
                } else if ("wx_entry_binded".equals(cellBuilder)) {
                    // 1 when a WeChat account is bound, 0 otherwise
                    int attest_status = (Integer) Api.ifNullOrEmpty(user_info.opt("wek_id"),
                            Integer.valueOf(0), 1);
                    boolean binded = attest_status == 1;

                    // The label and the button text are both chosen from binded, so the button
                    // text reflects the bound state at render time.
                    UserActivity.this.set(R.id.tv_name, String.format(
                            "微信登入(%s):",
                            binded ? "已绑定" : "未绑定"), view);
                    UserActivity.this.set(R.id.btn_value,
                            binded ? "解除绑定" : "发送邀请链接", view);

                    view.findViewById(R.id.btn_value).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View btnObj) {
                                    final Button b = (Button) btnObj;
                                    // The handler branches on the button's current text rather
                                    // than on user_info, so it depends on the text set just above.
                                    if (b.getText().equals("解除绑定")) {
                                        UserActivity.this.confirm("解绑后，原微信用户将无法再以此员工身份登入本店，您确定要解除绑定吗？",
                                                new MyDialog.IYESNO() {
                                                    @Override
                                                    public void yes() {
                                                        // Sends the whole current record through the same
                                                        // rpc 51 that onOK uses, but with 100 in the place
                                                        // where onOK passes the user id.
                                                        JSONObject j = user_info;
                                                        UserActivity.this.rpc(51, 100, j, new IResponse() {
                                                            @Override
                                                            public void onResponse(boolean succ, Object[] data) {
                                                                // Responses follow one convention: succ false means
                                                                // the request failed; otherwise data[0] is a status
                                                                // where nonzero comes with a message in data[1] and
                                                                // 0 means success.
                                                                if (!succ) {
                                                                    UserActivity.this.alert("请求失败!");
                                                                } else if ((Integer) data[0] != 0) {
                                                                    UserActivity.this.alert((String) data[1]);
                                                                } else {
                                                                    // The user cache is reloaded before finishing, so
                                                                    // the caller sees the new binding state once
                                                                    // RESULT_OK returns.
                                                                    KuaimaBaseApplication.theOne.loadUsers(
                                                                            new IOKFAILED() {
                                                                                @Override
                                                                                public void ok() {
                                                                                    UserActivity.this.toast("解绑成功！");
                                                                                    UserActivity.this.finishWithResult(RESULT_OK);
                                                                                }

                                                                                @Override
                                                                                public void failed(String reason) {
                                                                                    UserActivity.this.alert(reason);
                                                                                }
                                                                            }, UserActivity.this);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void no() {
                                                    }
                                                });
                                    } else {
                                        // When the account is not bound, the button sends an
                                        // invitation through the application's shareTo, passing
                                        // this user's id.
                                        KuaimaShouyinApplication.theOne.shareTo(11, 1,
                                                user_id, UserActivity.this);
                                    }
                                }
                            });
                }
            }

			@Override
			protected boolean saveViewData(int position, View view) {
				// existing users are edited field by field through other screens
				if (user_id > 0) {
					return true;
				}
				// info refers to the same object as user_info, so every put here changes the
				// record that onOK validates and sends.
				JSONObject info = user_info;
				try {
					// The key comes from the same getItems table that renderView used. Rows that
					// no branch handles, such as "sep", leave the record unchanged and still
					// report success.
					Object key = getItem(position)[0];
					if ("user_code".equals(key)) {
						info.put("user_code", UserActivity.this.get(R.id.et_value, view));
					} else if ("user_name".equals(key)) {
						info.put("user_name", UserActivity.this.get(R.id.et_value, view));
					} else if ("user_phone".equals(key)) {
						info.put("user_phone", UserActivity.this.get(R.id.et_value, view));
					} else if ("user_status".equals(key)) {
						// The check box value replaces the initial user_status of 1 set in
						// onCreate.
						info.put("user_status", UserActivity.this.get(R.id.cb_value, view));
					} else if ("user_pswd".equals(key)) {
						info.put("user_pswd", Api.ifNull(UserActivity.this.get(R.id.et_value, view), ""));
					}
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					// Only a JSONException from put reaches here; it is printed and the row
					// reports failure to the adapter.
					return false;
				}
			}

			@Override
			protected Object[][] getItems() {
                // The new-user table has no WeChat row and puts the phone before the login
                // section. The existing-user table shows every field as an access row.
                if (user_id == 0) {
                    return new Object[][]{
                            {"user_code", R.layout.cell_label_edit},
                            {"user_name", R.layout.cell_label_edit},
                            {"user_phone", R.layout.cell_label_edit},
                            {"sep", R.layout.cell_sep, "APP登入"},
                            {"user_status", R.layout.cell_label_check},
                            {"user_pswd", R.layout.cell_label_edit},
                    };
                } else {
                    return new Object[][]{
                            {"user_code", R.layout.cell_label_value_access},
                            {"user_name", R.layout.cell_label_value_access},
                            {"sep", R.layout.cell_sep_title_sub, "APP登入"},
                            {"user_status", R.layout.cell_label_value_access},
                            {"user_phone", R.layout.cell_label_value_access},

                            {"sep", R.layout.cell_sep_title_sub, "微信登入"},
                            {"wx_entry_binded", R.layout.cell_label_button},
                    };
                }
			}

            @Override
            public Integer[] getLayoutOfRows() {
                // Takes column 1 of the item matrix, the layout ids, so the layout list lines up
                // row for row with getItems.
                return JSONHelper.matrix(getItems()).toIntegerArray(1);
            }
        };
		listview.setAdapter(adapter);
	}

	/**
	 * Returns the raw JSON value, or null when the key is absent or the lookup throws, so the
	 * cells receive null for fields a new record does not have yet.
	 */
	Object getItemValue(String key) {
		try {
			if (user_info.has(key)) {
				return user_info.get(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		// Only the new-user form gets the confirm button; an existing user is saved one field at a
		// time through onActivityResult.
		if (user_id > 0)
			return null;
		return new HeaderView.MenuButtonInfo(R.raw.ok, 22);
	}

	@Override
	public boolean onRightMenuClick() {
		onOK(null);

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws every row from user_info each time onStart runs, for example when the screen
		// returns from a child screen.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request codes written into the row tags, 1005 for input and 1006 for check, are
		// handled here.
		if(requestCode == 1005 || requestCode == 1006){
			if(resultCode == Activity.RESULT_OK && data!=null){
				Bundle extras = data.getExtras();
				if (extras.containsKey("name")) {
					String key = extras.getString("name");
					Object val = extras.get("value");

					try {
						// Writes the returned value under the returned field name, then calls onOK
						// right away. For an existing user, saveViewData leaves the record alone,
						// so this single change is what gets sent.
						user_info.put(key, val);
						onOK(null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void onOK(View view) {
		// Row data must be copied into user_info before validation, otherwise a new user's typed
		// values would not be checked or sent.
		adapter.saveRowsData();
		try {
			// getString throws when the key is absent. In org.json, a put with a null value
			// removes the key, so an empty field can end here in the catch with no toast instead
			// of at this check.
			if(user_info.getString("user_code").isEmpty()){
				toast("工号不能为空！");
				return;
			}
			String user_phone = user_info.getString("user_phone");
			if(user_phone.isEmpty()){
				toast("手机号不能为空！");
				return;
			}
			// The checks run in order and stop at the first failure. For example, a 10-digit entry
			// passes the empty check but stops here, before Api.checkPhone.
			if(user_phone.length() != 11){
				toast("请输入11位手机号！");
				return;
			}
			if (!Api.checkPhone(user_phone)) {
				toast("请输入准确有效的手机号码！");
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// user_id is 0 for a new account and the real id for an existing one, so the same call
		// serves both creating and updating.
		rpc(51, user_id, user_info,
				new IResponse() {
					@Override
					public void onResponse(boolean succ, Object[] data) {
						if (!succ) {
							alert("请求失败!");
						} else if ((Integer) data[0] != 0) {
							alert((String) data[1]);
						} else {
							KuaimaBaseApplication.theOne.loadUsers(
									new IOKFAILED() {
										@Override
										public void ok() {
											// Only a new account closes the screen after the cache
											// reload; an existing user stays on the form after a
											// per-field save.
											if(user_id == 0) {
												toast(user_id == 0 ? "添加成功！" : "保存成功！");
												finishWithResult(RESULT_OK);
											}
										}

										@Override
										public void failed(String reason) {
											alert(reason);
										}
									}, UserActivity.this);
						}
					}
				});
	}

}
