package calnetra;

import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.PrgForCstQry;
import common.utils.Utils;

import enterepknl.OptSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJBException;

/**
 * Sale-chance session bean.
 */
public class CalneTraSesBean  
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";

	/**
	 * Builds the statistics report for sale chances: it filters by dates, amount
	 * and user, runs the grouped query for the chosen type, and assembles the
	 * chart and grid XML.
	 */
	public HashMap getStatisticsForCalneTra(String usr_orgid,
			String creatstart,
			String creatend,
			String contractstart, 
			String contractend, 
			String symbol,
			String amt,
			String usrid,
			String state,
			String type,
			String usr_id){
		HashMap hm = new HashMap();
		Connection conn = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strXMLchart = new StringBuffer();
		StringBuffer strXMLrows  = new StringBuffer();
		String createnddate="";
		String conenddate="";
		String tempsql="";
		//查询条件的参数值,按占位符顺序
		List<String> params = new ArrayList<String>();
		try
		{
			try
			{
				if (usr_orgid == null||usr_orgid.equals("")) usr_orgid = "DBA";
				
				OptSesEJBBean optSesEJB = new OptSesEJBBean();
				boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(usr_orgid, usr_id, "LANGUAGEFLG")));
				conn = manager.getConnection("usr",usr_orgid);
				String schema = quoteIdentifier(conn, usr_orgid);
				PreparedStatement stmt = null;
				
				//创建时间结束日期取后一天
				if(!creatend.equals("")){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
					Date timeDate = null;
					try {
						timeDate = sdf.parse(creatend);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}  
					java.sql.Date dateTime=new java.sql.Date(timeDate.getTime());
					int days=1;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(dateTime);
					cal.add(GregorianCalendar.DATE,days);
					Date d=cal.getTime();
					DateFormat df=DateFormat.getDateInstance();
					createnddate=df.format(d);
				}
				//签订时间结束日期取后一天
				if(!contractend.equals("")){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
					Date timeDate = null;
					try {
						timeDate = sdf.parse(contractend);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}              
					java.sql.Date dateTime=new java.sql.Date(timeDate.getTime());
					int days=1;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(dateTime);
					cal.add(GregorianCalendar.DATE,days);
					Date d=cal.getTime();
					DateFormat df=DateFormat.getDateInstance();
					conenddate=df.format(d);
				}
				//控制对创建时间开始的生效
				if(!creatstart.equals("")){
					tempsql=" and q.c_createdate>?";
					params.add(creatstart);
				}
				//控制对创建时间结束的生效
				if(!createnddate.equals("")){
					tempsql+=" and q.c_createdate<?";
					params.add(createnddate);
				}
				//控制对签订时间开始的生效
				if(!contractstart.equals("")){
					tempsql+=" and q.c_contractdate>?";
					params.add(contractstart);
				}
				//控制对签订时间结束的生效
				if(!conenddate.equals("")){
					tempsql+=" and q.c_contractdate<?";
					params.add(conenddate);
				}
				//控制对销售金额的生效
				if(!amt.equals("")){
					if(symbol.equals("") || !symbol.matches("[<>=!]{1,2}")) symbol=">";
					tempsql+=" and q.c_amt"+symbol+"?";
					params.add(amt);
				}
				//控制对负责人的生效
				if(!usrid.equals("")){
					tempsql+=" and q.c_user=?";
					params.add(usrid);
				}
				String prvlg=PrgForCstQry.getCustomQryPrilege(usr_orgid, usr_id);
				int i=0;
				if(type.equals("stage")){
					strSql=" SELECT sum(q.c_amt) as c_amt,count(q.c_stageid) as total, q.c_stageid ,p.c_name FROM "+schema+".tba_calnetra as q,tba_salestage as p where q.c_stageid = p.c_id "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+"  group by q.c_stageid,p.c_name,p.c_order order by p.c_order ";
					stmt = conn.prepareStatement(strSql);
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='销售机会阶段统计-按金额' xAxisName='阶段' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_name").trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='销售机会阶段统计-按机会数' xAxisName='阶段' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_name").trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}else if(type.equals("month")){
					strSql=" SELECT sum(q.c_amt) as c_amt,count(q.c_stageid) as total,substring(q.c_createdate,0,7) as c_ceatedate FROM "+schema+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+schema+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+" group by c_ceatedate order by c_ceatedate ";
					stmt = conn.prepareStatement(strSql);
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='发现时间月份统计-按金额' xAxisName='月份' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_ceatedate").trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_ceatedate")==null?"":rs.getString("c_ceatedate").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_ceatedate")==null?"":rs.getString("c_ceatedate").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='发现时间月份统计-按机会数' xAxisName='月份' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_ceatedate").trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_ceatedate")==null?"":rs.getString("c_ceatedate").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_ceatedate")==null?"":rs.getString("c_ceatedate").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}else if(type.equals("person")){
					strSql=" SELECT sum(c_amt) as c_amt,count(c_stageid) as total,c_user FROM "+schema+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+schema+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+" group by c_user order by c_user ";
					stmt = conn.prepareStatement(strSql);
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='负责人统计-按金额' xAxisName='负责人' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_user").trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='负责人统计-按机会数' xAxisName='负责人' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_user").trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}
				if(stmt != null) stmt.close();
				strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				strXML.append("<root>");
				strXML.append("<metadata category=\"form\">");
				strXML.append("</metadata>");
				strXML.append("<metadata category=\"grid\">");
				strXML.append("<rows name=\"grid1\">");
				strXML.append("<head>");
				if(type.equals("stage")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"阶段":"Stage") +"</column>");
				}else if(type.equals("month")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"月份":"Month") +"</column>");
				}else if(type.equals("person")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"负责人":"Principal") +"</column>");
				}
				strXML.append("<column type=\"ro\" id=\"total\" width=\"180\" align=\"center\" sort=\"str\">"+ (isCn?"数量":"Quantity") +"</column>");
				strXML.append("<column type=\"ro\" id=\"amt\" width=\"180\" align=\"center\" sort=\"int\">"+ (isCn?"金额":"Amount") +"</column>");
				strXML.append("<beforeInit>");
				strXML.append("<call command=\"attachFooter\">"); 
				strXML.append("<param>"+Utils.specialCharForXml((isCn?"合计":"Total") + ",&nbsp;,#stat_total")+"</param>"); 
				strXML.append("</call>"); 
				strXML.append("</beforeInit>");
				strXML.append("<settings><colwidth>px</colwidth></settings>");
				strXML.append("</head>");
				strXML.append(strXMLrows);
				strXML.append("</rows>");
				strXML.append("</metadata>");
				strXML.append(strXMLchart);
				strXML.append("</root>");
				hm.put("strXML", strXML);
			}
			catch (Exception ex)
			{    System.out.println("CalneTraSesBean-->getStatisticsForCalneTra-->strSql="+strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"CalneTraSesBean", "getStatisticsForCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
			}
		}
		finally
		{ try
		{
			if(conn != null)
				manager.freeConnection(("usr"+usr_orgid), conn);
		}
		catch(Exception e)
		{
			throw new EJBException(e.getMessage());
		}
		}
		return hm;
	}

	private static String quoteIdentifier(Connection conn, String name) throws java.sql.SQLException {
		String q = conn.getMetaData().getIdentifierQuoteString();
		if (q == null || q.trim().length() == 0) return name;
		q = q.trim();
		return q + name.replace(q, q + q) + q;
	}
}
