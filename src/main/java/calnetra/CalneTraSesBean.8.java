package calnetra;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import enterepknl.OptSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.ejb.EJBException;

public class CalneTraSesBean{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";

	//更新或新增员工/部门的销售目标
	public boolean upSalesTargetsForSft(String tenantID,String ridValue,String cidValue,int data){
		Connection conn = null;
		PreparedStatement stmt = null;
		String strSql = "";
		boolean reslut=false;
		try{
			if(data<0){
				return false;
			}
			if(ridValue.equals("")||cidValue.equals("")){
				return false;
			}
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			String stfnum="";
			String type="";
			String property="";
			String year="";
			String month="";
			stfnum=ridValue.substring(0,ridValue.indexOf("|"));
			type=ridValue.substring(ridValue.indexOf("|")+1);
			property=cidValue.substring(0,cidValue.indexOf("|"));
			year=cidValue.substring(cidValue.indexOf("|")+1,cidValue.indexOf("-"));
			month=cidValue.substring(cidValue.indexOf("-")+1);

			//年月只允许数字
			int iYear=Integer.parseInt(year.trim());
			int iMonth=Integer.parseInt(month.trim());
			
			String tmpSql=" WHERE c_year=? AND c_month=? AND c_type=? AND c_stfnum=?";
			String columnName="";
			String column="";
			
			if(property.equals("hte")){
				columnName="c_contractamt";
				column=",c_contractamt,c_paymentamt,c_customeramt";
			}else if(property.equals("hke")){
				columnName="c_paymentamt";
				column=",c_paymentamt,c_contractamt,c_customeramt";
			}else if(property.equals("khs")){
				columnName="c_customeramt";
				column=",c_customeramt,c_contractamt,c_paymentamt";
			}
			
			conn = manager.getConnection("usr", tenantID);
			//查询销售目标是否存在
			strSql = "SELECT * FROM " + tenantID + ".tba_salestarget "+tmpSql+" ";
			stmt = conn.prepareStatement(strSql);
			stmt.setInt(1, iYear);
			stmt.setInt(2, iMonth);
			stmt.setString(3, type);
			stmt.setString(4, stfnum);
			
			ResultSet rs = stmt.executeQuery();
			boolean exists = rs.next();
			rs.close();
			stmt.close();
			if(exists){
				strSql="UPDATE " + tenantID + ".tba_salestarget SET "+columnName+"="
				+"?  "+tmpSql+" ";
				stmt = conn.prepareStatement(strSql);
				stmt.setInt(1, data);
				stmt.setInt(2, iYear);
				stmt.setInt(3, iMonth);
				stmt.setString(4, type);
				stmt.setString(5, stfnum);
				
			}else{
				strSql= " INSERT  INTO " + tenantID + ".tba_salestarget (c_year,c_month,c_type,c_stfnum"
				+column+") VALUES (?,?,?,?,?,0,0) ";
				stmt = conn.prepareStatement(strSql);
				stmt.setInt(1, iYear);
				stmt.setInt(2, iMonth);
				stmt.setString(3, type);
				stmt.setString(4, stfnum);
				stmt.setInt(5, data);
			}
			stmt.executeUpdate();
			stmt.close();
			reslut=true;
		}catch(Exception ex){
			reslut=false;
			System.out.println("CalneTraSesBean-->upSalesTargetsForSft-->strSql："+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if(conn!=null){
					manager.freeConnection("usr" + tenantID, conn);
				}
			}catch(Exception e1){
				log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "upSalesTargetsForSft", e1.getMessage());
				throw new EJBException(e1.getMessage());
			}
		}
		return reslut;
	}
	public HashMap getSalesContractValueInfo(String tenantID,String usr_id,String sYear,String sMonth,String eYear,String eMonth){
		HashMap hm = new HashMap();
		Connection conn = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();
		try{
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";

			//根据选择的年月获取显示的年月
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));
			
			String sYearMonth=sYear+"-"+sMonth;
			String eYearMonth=eYear+"-"+eMonth;
			Vector vctSortDate = null;
			if(!sYear.equals("")&&!sMonth.equals("")){
				if(!eYear.equals("")&&!eMonth.equals("")){
					vctSortDate=new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,12));
				}else{
					vctSortDate=new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
				}	
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M");
				sYearMonth= sdf.format(new Date()).toString();
				vctSortDate = new Vector(getSalesTargetsSortDate(tenantID, sYearMonth, eYearMonth,2));
			}
			//获取所有部门和员工信息
			Vector vctDptAndStf = new Vector(getDptAndStfInfo(tenantID));
			
			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");
			if(vctSortDate.size()>0){
				String headParam="";
				String rowcout1="";
				String rowcout2="";
				String rowcout3="";
				strHeadXML.append("<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">"+(isCn?"用户":"User")+"</column>");
				for(int i=0; i<vctSortDate.size(); i=i+3){
					headParam=headParam+(isCn?",目标,完成,%":",Target,Finish,%");
					String tmpYearMonth = vctSortDate.get(i).toString().trim();
					
					if(rowcout1.equals("")){
						rowcout1="c"+Integer.toString(i+1);
					}else{
						rowcout1=rowcout1+"+c"+Integer.toString(i+1);
					}
					
					if(rowcout2.equals("")){
						rowcout2="c"+Integer.toString(i+2);
					}else{
						rowcout2=rowcout2+"+c"+Integer.toString(i+2);
					}
					
					if(rowcout3.equals("")){
						rowcout3="c"+Integer.toString(i+3);
					}else{
						rowcout3=rowcout3+"+c"+Integer.toString(i+3);
					}

					String tmpsum="+c"+Integer.toString(i+2)+"/"+"+c"+Integer.toString(i+1);
					strHeadXML.append("<column id=\"hte|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >"
					+ tmpYearMonth + "</column>");
					
					strHeadXML.append("<column id=\"hke|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");

					strHeadXML.append("<column id=\"khs|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num[="+tmpsum+"*100]\" >#cspan</column>");

				}
				
				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout1+"]\">"+(isCn?"合计":"Total")+"</column>");
				
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout2+"]\">#cspan</column>");

				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[=(("+rowcout2+")/("+rowcout1+"))*100]\">#cspan</column>");
				
				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param>"+"<![CDATA[#rspan,"+(isCn?"目标,完成,%":"Target,Finish,%")+headParam+"]]>"+"</param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");
			}
			conn = manager.getConnection("usr", tenantID);
			Statement stmt = conn.createStatement();
			
			//循环 部门员工
			if(vctDptAndStf.size()>0){
				for (int i = 0; i < vctDptAndStf.size(); i=i+4) {
					String stfnum = vctDptAndStf.get(i).toString().trim();
					String stfnam = vctDptAndStf.get(i + 1).toString().trim();
					String type = vctDptAndStf.get(i + 2).toString().trim();
					String position = vctDptAndStf.get(i + 3).toString().trim();
					for (int k = 0; k < Integer.valueOf(position).intValue(); k = k+1) {
						stfnam = "&nbsp;&nbsp;" + stfnam;
					}
					
					//查询该部门或员工对应的用户id
					String usr_id2="";
					if (type.equals("dpt")) {
						if(!stfnum.equals("all")){
							usr_id2 = getUsrIdStrByMoreDptnum(tenantID,stfnum);
						}
					}else{
						ArrayList al_Tmp=new ArrayList();
						al_Tmp=getUseridForStfnum(tenantID,stfnum);
						if(al_Tmp.size()>0){
							usr_id2="'"+al_Tmp.get(0).toString().trim()+"'";
						}
					}
					if(usr_id2.equals("")){
						usr_id2="'::&&'";
					}
					
					//月份无数据,则后续无数据
					if(vctSortDate.size()>0){
						strDataXML.append("<row id=\"" + stfnum + "|" + type + "\">");
						strDataXML.append("<cell><![CDATA[" + stfnam + "]]></cell>");
						for(int j=0;j<vctSortDate.size();j=j+3){
							
							String tmpDate="";
							if(!vctSortDate.get(j).toString().trim().equals("")){
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
								Date timeDate=null;
								try {
									timeDate = sdf.parse(vctSortDate.get(j).toString().trim());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
								tmpDate=dateTime.toString().trim().substring(0, dateTime.toString().trim().lastIndexOf("-"));
							}
							String tmpSql=" SELECT c_contractamt FROM "+tenantID+".tba_salestarget "
							+" where c_stfnum='"+stfnum+"' and c_type='"+type+"' "
							+" and c_year="+vctSortDate.get(j+1).toString().trim()+" and c_month="
							+vctSortDate.get(j+2).toString().trim()+" ";
							
							if(stfnum.equals("all")){
								//查询所有销售合同相关信息
								strSql=" SELECT sum(c_amt) as c_amt,( "
								+tmpSql
								+" ) as c_contractamt  FROM "+tenantID+".tbt_salecontracth "
								+" WHERE  c_status<>'0' AND c_subdate LIKE '"+tmpDate+"%' ";
							}else{
								//查询指定用户的合同额
								strSql=" SELECT sum(c_amt) as c_amt,( "
								+tmpSql
								+" ) as c_contractamt  FROM "+tenantID+".tbt_salecontracth "
								+" WHERE c_stfnum IN ("+usr_id2+") AND c_status<>'0' AND c_subdate LIKE '"+tmpDate+"%' ";
							}
							ResultSet rs = stmt.executeQuery(strSql);
							if(rs.next()){
								strDataXML.append("<cell>"+(rs.getString("c_contractamt") == null?"":rs.getString("c_contractamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_amt") == null?"":rs.getString("c_amt").trim())+"</cell>");
								strDataXML.append("<cell></cell>");
							}else{
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
							}	
							rs.close();
						}
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("</row>");
					}
				}
			}
			stmt.close();
			strXML.append(strHeadXML);
			strXML.append("</head>");
			strXML.append(strDataXML);
			strXML.append("</rows>");
			
			//追加合同余款表格
			HashMap tmphm=getContractBalaamt(tenantID,isCn,vctSortDate,vctDptAndStf);
			strXML.append((StringBuffer)tmphm.get("strXML"));
			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML", strXML);
		}catch(Exception ex){
			System.err.println("CalneTraSesBean-->getSalesContractValueInfo-->strSql="+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if(conn!=null){
					manager.freeConnection("usr" + tenantID, conn);
				}
			}catch(Exception e1){
				throw new EJBException(e1.getMessage());
			}
		}
		return hm;
	}
}
