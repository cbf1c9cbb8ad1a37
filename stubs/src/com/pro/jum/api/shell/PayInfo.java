// Stand-in for the JumPay payment SDK (com.pro.jum.api.shell): not served by any registry here; answers unpaid unless a test sets it to pay.
package com.pro.jum.api.shell;

public class PayInfo {
    private String payid;
    private String product_name;
    private String product_price;
    private String product_desc;
    private String cp_orderid;
    private String cp_orderinfo;

    public String getPayid() { return payid; }
    public void setPayid(String payid) { this.payid = payid; }

    public String getProduct_name() { return product_name; }
    public void setProduct_name(String product_name) { this.product_name = product_name; }

    public String getProduct_price() { return product_price; }
    public void setProduct_price(String product_price) { this.product_price = product_price; }

    public String getProduct_desc() { return product_desc; }
    public void setProduct_desc(String product_desc) { this.product_desc = product_desc; }

    public String getCp_orderid() { return cp_orderid; }
    public void setCp_orderid(String cp_orderid) { this.cp_orderid = cp_orderid; }

    public String getCp_orderinfo() { return cp_orderinfo; }
    public void setCp_orderinfo(String cp_orderinfo) { this.cp_orderinfo = cp_orderinfo; }
}
