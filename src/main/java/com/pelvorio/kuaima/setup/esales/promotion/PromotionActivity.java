/*
 * Creates or edits one promotion, held as a JSON object in promotion_info that the segment layouts
 * and the result handlers share. onCreate reads promt_id from the intent: 0 means a new record
 * filled with defaults, while any other id is looked up in the application's loaded promotions.
 * Results from pickers and value editors write into promotion_info and then refresh the current
 * segment. doSave sends the whole object to the server and, for a new promotion, reloads the
 * cached list before finishing or redrawing.
 */
package com.pelvorio.kuaima.setup.esales.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.renmera.store.ui.SegmentLayout;
import com.renmera.store.ui.SegmentsActivity;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.esales.promotion.layouts.PromotionBaseLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionActivity extends SegmentsActivity {
    /**
     * 0 marks a new promotion; it is set from the intent only in onCreate.
     */
    int promt_id = 0;
    public JSONObject promotion_info = null;

    @Override
    protected int getSegmentLayout() {
        return R.id.sl_items;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_items;
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_promotion_mngt;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("promt_id")) {
            // The id has to arrive as a numeric string extra; Integer.parseInt throws on a null or
            // non-numeric value.
            promt_id = Integer.parseInt(extras.getString("promt_id"));

        }

        if (promt_id == 0) {
            try {
                promotion_info = new JSONObject();

                // The category defaults to 1 unless the caller passed promt_cate; target category
                // and target id are copied only when they are present.
                int promt_cate = 1;
                if (extras != null && extras.containsKey("promt_cate")) {
                    promt_cate = Api.getInt(extras.get("promt_cate"));
                }
                if (extras != null && extras.containsKey("promt_target_cate")) {
                    promotion_info.put("promt_target_cate", Api.getInt(extras.get("promt_target_cate")));
                }
                if (extras != null && extras.containsKey("promt_target_id")) {
                    promotion_info.put("promt_target_id", Api.getInt(extras.get("promt_target_id")));
                }

                promotion_info.put("promt_cate", promt_cate);
                promotion_info.put("promt_status", 1);
                promotion_info.put("promt_discount_rate", 1.0);
                promotion_info.put("share_cms_percent", 0.00);
                promotion_info.put("share_cms_proportion", "");
                // a new promotion shows only the first segment, so the segment bar is hidden
                SegmentLayout sl = findViewById(getSegmentLayout());
                View seg_content = ((View) sl.getParent());
                seg_content.setVisibility(View.GONE);

                // Segment 0 is selected here because the hidden bar leaves no other way to pick
                // it.
                segmentsControl.setCurrentLayoutItem(0, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Existing promotions come from the application's cached list; an id that isn't found
            // there closes the screen.
            promotion_info = KuaimaBaseApplication.theOne.findPromotion(promt_id);

            if (promotion_info == null) {
                toast("无效的促销方案。");
                finish();
                return;
            }

            // upgrade runs once on the loaded object, before onStart's refresh lets any segment
            // show it.
            PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(promotion_info);
            promotionEditor.upgrade();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();

    }

    @Override
    public void refresh() {

        // Expects the current layout item to be a PromotionBaseLayout; when no item is current,
        // nothing is redrawn.
        PromotionBaseLayout con = (PromotionBaseLayout) getCurrentLayoutItem();
        if (con != null) {
            con.refresh();
        }
    }

    public CharSequence getSubTitle() {
        PromotionBaseLayout con = (PromotionBaseLayout) getCurrentLayoutItem();
        if (con != null) {
            return con.getTitle();
        }
        // Falls back to the activity title when no segment is current.
        return getTitle();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Request 10017 returns either a page_id or a product_id target. A page_id of 0 gives
            // target category 1 and any other page gives 2, so page_id 7 stores category 2 and id
            // 7; a product gives category 3 with its id.
            if(requestCode == 10017){
                Bundle extras = data.getExtras();


                if (extras.containsKey("page_id")) {
                    int page_id = extras.getInt("page_id");
                    try {
                        promotion_info.put("promt_target_cate", page_id == 0 ? 1 : 2);
                        promotion_info.put("promt_target_id", page_id);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(extras.containsKey("product_id")){
                    int product_id = extras.getInt("product_id");
                    try {
                        promotion_info.put("promt_target_cate", 3);
                        promotion_info.put("promt_target_id", product_id);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                refresh();

            }else if (requestCode == 1005) {
                Bundle result_bundle = data.getExtras();
                String name = result_bundle.getString("name");
                try {
                    // Share fields go through PromotionEditor. For an already saved promotion
                    // (promt_id above 0) they are sent right away, without committing or
                    // finishing, while a new promotion keeps them until an explicit save.
                    if (name.equals("share_title")
                            || name.equals("share_content")
                            || name.equals("share_content_template")
                            || name.equals("share_cms_percent")
                            || name.equals("share_cms_proportion")
                            || name.equals("share_cms_limit")
                    ) {
                        PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(promotion_info);
                        promotionEditor.editShareItemValue(name, result_bundle.get("value"));
                        refresh();
                        if (promt_id > 0) {
                            doSave(false, false);
                        }
                    } else {
                        // Other fields are stored by type: the name as a string, target category
                        // and category as ints, status parsed from the value's text, and anything
                        // else as the raw value.
                        if (name.equals("promt_name")) {
                            promotion_info.put(name, result_bundle.getString("value"));
                        } else if (name.equals("promt_target_cate")) {
                            promotion_info.put(name, result_bundle.getInt("value"));
                        } else if (name.equals("promt_status")) {
                            promotion_info.put(name, Integer.parseInt(result_bundle.get("value").toString()));
                        } else if (name.equals("promt_cate")) {
                            promotion_info.put(name, result_bundle.getInt("value"));
                        } else {
                            promotion_info.put(name, result_bundle.get("value"));
                        }
                        refresh();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * When commitEditing is set, the editor's commit runs before sending; finish chooses between
     * closing with RESULT_OK and staying to redraw the title, header and segment.
     */
    public void doSave(final boolean commitEditing, final boolean finish) {
        if (commitEditing) {
            PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(promotion_info);
            promotionEditor.commitEditing();
        }
        // RPC 94 carries 0 and the whole promotion; in the reply, values[0] equal to 0 means
        // success, and otherwise values[1] holds the error text.
        rpc(94, 0, promotion_info, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] values) {
                if (!ok) {
                    alert("保存失败！");
                } else if ((Integer) values[0] != 0) {
                    alert((String) values[1]);
                } else {
                    // A new promotion reloads the application's promotion list before finishing or
                    // redrawing, so that the list screen and findPromotion can see it; an existing
                    // one skips the reload.
                    if (promt_id == 0) {
                        KuaimaBaseApplication.theOne.reloadPromotions(new IOF() {
                            @Override
                            public void onOK() {
                                if (finish) {
                                    toast("添加成功！");
                                    finishWithResult(RESULT_OK);
                                } else {
                                    setTitle(getSubTitle());
                                    refreshHeader();
                                    refresh();
                                }
                            }

                            @Override
                            public void onFailed(String errmsg) {
                                toast(errmsg);
                            }
                        }, PromotionActivity.this);
                    } else {
                        if (finish) {
                            toast("保存成功！");
                            finishWithResult(RESULT_OK);
                        } else {
                            setTitle(getSubTitle());
                            refreshHeader();
                            refresh();
                        }
                    }
                }
            }

        });


    }
}
