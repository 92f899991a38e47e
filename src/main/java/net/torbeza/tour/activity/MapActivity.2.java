package net.torbeza.tour.activity;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.view.View;
import android.widget.PopupWindow;
import net.torbeza.tour.application.Application;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Handles render theme menu callbacks from mapsforge, location updates and sensor events. Each
 * sido entry splits on '|' into eight fields: indices 0–4 are names, 5 is latitude, 6 is longitude
 * and 7 is the region type. For example, the Seoul row gives latitude 37.566 and longitude
 * 126.983, which is latitude first even though map code often takes longitude first. Region types
 * in the table run from 0 to 3. Type 0 covers the metropolitan cities, Sejong and Jeju-do, 1 the
 * provinces, 2 other cities, and 3 Ulleungdo and Dokdo. The Korean name is not unique: 광주시 appears
 * as type 0 (Gwangju) and type 2 (Gwangju-si), so a lookup needs the English name or the type as
 * well. Coordinate precision varies between rows, from one decimal place to about fifteen.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

	// Korean|simplified Chinese|traditional Chinese|English|Japanese name, then latitude|longitude|region type
	private final String[] sido = {
		"서울시|首尔市|首爾市|Seoul|ソウル市|37.56619325112915|126.98275953154177|0",
		"부산시|釜山市|釜山市|Busan|釜山市|35.180117634906395|129.07471476803926|0",
		"인천시|仁川市|仁川市|Incheon|仁川市|37.45602888698935|126.70527125180315|0",
		"대구시|大邱市|大邱市|Daegu|大邱市|35.8715532513497|128.60133433426185|0",
		"대전시|大田市|大田市|Daejeon|大田市|36.35012954053426|127.38456807593407|0",
		"광주시|光州市|光州市|Gwangju|光州市|35.1600389352611|126.85132705699023|0",
		"울산시|蔚山市|蔚山市|Ulsan|蔚山市|35.53847350145189|129.31142585266898|0",
		"세종시|世宗市|世宗市|Sejong|世宗市|36.65|127.292317|0",
		"제주도|济州道|濟州道|Jeju-do|済州道|33.392491|126.551276|0",
		"경기도|京畿道|京畿道|Gyeonggi-do|京畿道|37.9|127.1|1",
		"강원도|江原道|江原道|Gangwon-do|江原道|37.743785|128.285536|1",
		"충청북도|忠清北道|忠清北道|Chungcheongbuk-do|忠清北道|37.0|127.754172|1",
		"충청남도|忠清南道|忠清南道|Chungcheongnam-do|忠清南道|36.543592|126.5|1",
		"경상북도|庆尚北道|慶尚北道|Gyeongsangbuk-do|慶尚北道|36.471437|128.700512|1",
		"경상남도|庆尚南道|慶尚南道|Gyeongsangnam-do|慶尚南道|35.435147|128.226891|1",
		"전라북도|全罗北道|全羅北道|Jeollabuk-do|全羅北道|35.723816|127.12606|1",
		"전라남도|全罗南道|全羅南道|Jeollanam-do|全羅南道|34.85|126.998059|1",
		"수원시|水原市|水原市|Suwon-si|水原市|37.26341530756507|127.02859721600159|2",
		"창원시|昌原市|昌原市|Changwon-si|昌原市|35.227899512765575|128.6818782702372|2",
		"성남시|城南市|城南市|Seongnam-si|城南市|37.42011279391873|127.12652836155267|2",
		"고양시|高阳市|高陽市|Goyang-si|高陽市|37.65839649482181|126.83201512073995|2",
		"용인시|龙仁市|龍仁市|Yongin-si|龍仁市|37.24113999779497|127.17755100027733|2",
		"부천시|富川市|富川市|Bucheon-si|富川市|37.50346889550442|126.76603938712762|2",
		"청주시|清州市|清州市|Cheongju-si|清州市|36.64246457677652|127.48903682487018|2",
		"안산시|安山市|安山市|Ansan-si|安山市|37.32187723715064|126.8308691022741|2",
		"전주시|全州市|全州市|Jeonju-si|全州市|35.824124285532385|127.14806985535392|2",
		"안양시|安养市|安養市|Anyang-si|安養市|37.39429052469961|126.95683340349021|2",
		"천안시|天安市|天安市|Cheonan-si|天安市|36.81493805854778|127.11407135022536|2",
		"남양주시|南杨州市|南楊州市|Namyangju-si|南楊州市|37.63596158376241|127.21648902774353|2",
		"포항시|浦项市|浦項市|Pohang-si|浦項市|36.019006036883724|129.34335102440306|2",
		"김해시|金海市|金海市|Gimhae-si|金海市|35.22859489850225|128.88944902583577|2",
		"화성시|华城市|華城市|Hwaseong-si|華城市|37.19964418833567|126.83144465945578|2",
		"의정부시|议政府市|議政府市|Uijeongbu-si|議政府市|37.738057510352334|127.0337222117342|2",
		"시흥시|始兴市|始興市|Siheung-si|始興市|37.37992834167168|126.80295613797257|2",
		"구미시|龟尾市|龜尾市|Gumi-si|亀尾市|36.11953150651343|128.34457509923462|2",
		"제주시|济州市|濟州市|Jeju-si|済州市|33.49955271793049|126.53123914305569|2",
		"평택시|平泽市|平澤市|Pyeongtaek-si|平澤市|36.99229814322711|127.11254437810769|2",
		"진주시|晋州市|晉州市|Jinju-si|晋州市|35.180113993183774|128.1078408887374|2",
		"광명시|光明市|光明市|Gwangmyeong-si|光明市|37.4785457666293|126.86460332357852|2",
		"파주시|坡州市|坡州市|Paju-si|坡州市|37.75984485715639|126.77984757375148|2",
		"원주시|原州市|原州市|Wonju-si|原州市|37.34197|127.919658|2",
		"익산시|益山市|益山市|Iksan-si|益山市|35.948248522126235|126.95778079277339|2",
		"아산시|牙山市|牙山市|Asan-si|牙山市|36.789986181432944|127.00254042315608|2",
		"군포시|军浦市|軍浦市|Gunpo-si|軍浦市|37.361471726324964|126.93539182778278|2",
		"춘천시|春川市|春川市|Chuncheon-si|春川市|37.88130639727188|127.73011565660072|2",
		"여수시|丽水市|麗水市|Yeosu-si|麗水市|34.76043106796783|127.66228243964105|2",
		"경산시|庆山市|慶山市|Gyeongsan-si|慶山市|35.82510831514416|128.74124275965525|2",
		"군산시|群山市|群山市|Gunsan-si|群山市|35.967609181351364|126.73678891997648|2",
		"순천시|顺天市|順天市|Suncheon-si|順天市|34.950703917752485|127.48724017537258|2",
		"경주시|庆州市|慶州市|Gyeongju-si|慶州市|35.85619718276072|129.22474943004283|2",
		"양산시|梁山市|梁山市|Yangsan-si|梁山市|35.33500790447734|129.03717211287025|2",
		"목포시|木浦市|木浦市|Mokpo-si|木浦市|34.811884469306776|126.39243172422752|2",
		"거제시|巨济市|巨濟市|Geoje-si|巨済市|34.88048177798652|128.62116509391603|2",
		"광주시|广州市|廣州市|Gwangju-si|広州市|37.429414|127.25514|2",
		"김포시|金浦市|\uf90a浦市|Gimpo-si|金浦市|37.61523555733862|126.71568529673472|2",
		"강릉시|江陵市|江陵市|Gangneung-si|江陵市|37.75194047817118|128.87620467648202|2",
		"충주시|忠州市|忠州市|Chungju-si|忠州市|36.99105469168964|127.92595446385307|2",
		"이천시|利川市|利川市|Icheon-si|利川市|37.272205|127.435054|2",
		"양주시|杨州市|楊州市|Yangju-si|楊州市|37.78521612416402|127.04569754388356|2",
		"구리시|九里市|九里市|Guri-si|九里市|37.594414840955274|127.12972867367773|2",
		"오산시|乌山市|烏山市|Osan-si|烏山市|37.14992375273401|127.07732096582909|2",
		"안성시|安城市|安城市|Anseong-si|安城市|37.008032649784575|127.27971495375859|2",
		"안동시|安东市|安東市|Andong-si|安東市|36.56840143130053|128.7293698860924|2",
		"서산시|瑞山市|瑞山市|Seosan-si|瑞山市|36.78496879599149|126.45011825492331|2",
		"의왕시|义王市|義王市|Uiwang-si|儀旺市|37.34476591652489|126.9682754175932|2",
		"당진시|唐津市|唐津市|Dangjin-si|唐津市|36.89361211696876|126.62819088723688|2",
		"포천시|抱川市|抱川市|Pocheon-si|抱川市|37.89491170460173|127.20028025042193|2",
		"하남시|河南市|河南市|Hanam-si|河南市|37.53929500479481|127.21485861068383|2",
		"광양시|光阳市|光陽市|Gwangyang-si|光陽市|34.94063921841021|127.69606377413902|2",
		"제천시|堤川市|堤川市|Jecheon-si|堤川市|37.13262942644548|128.1909432380812|2",
		"서귀포시|西归浦市|西歸浦市|Seogwipo-si|西帰浦市|33.25561823954858|126.51058532780509|2",
		"통영시|统营市|統營市|Tongyeong-si|統営市|34.85438409849813|128.43310437794315|2",
		"김천시|金泉市|金泉市|Gimcheon-si|金泉市|36.139869414921954|128.1136255598079|2",
		"공주시|公州市|公州市|Gongju-si|公州市|36.44653602963374|127.11902258986036|2",
		"논산시|论山市|論山市|Nonsan-si|論山市|36.187154254512805|127.09881467546234|2",
		"정읍시|井邑市|井邑市|Jeongeup-si|井邑市|35.56988704722018|126.85606073027522|2",
		"여주시|骊州市|驪州市|Yeoju-si|驪州市|37.29818896994586|127.63744664892292|2",
		"영주시|荣州市|榮州市|Yeongju-si|栄州市|36.80584452605914|128.6240973481249|2",
		"사천시|泗川市|泗川市|Sacheon-si|泗川市|34.935568780936705|128.08258006465294|2",
		"밀양시|密阳市|密陽市|Miryang-si|密陽市|35.50383633912548|128.74672340444005|2",
		"상주시|尚州市|尚州市|Sangju-si|尙州市|36.41091157621259|128.1590695206866|2",
		"보령시|保宁市|保寧市|Boryeong-si|保寧市|36.333498527987835|126.61283772300224|2",
		"영천시|永川市|永川市|Yeongcheon-si|永川市|35.97306191827796|128.9385295742067|2",
		"동두천시|东豆川市|東豆川市|Dongducheon-si|東豆川市|37.90366925154437|127.06051777710444|2",
		"동해시|东海市|東海市|Donghae-si|東海市|37.52476302403713|129.1143236238577|2",
		"김제시|\uf90a堤市|金堤市|Gimje-si|\uf90a堤市|35.803949746232675|126.88066641892021|2",
		"속초시|束草市|束草市|Sokcho-si|束草市|38.207018246834345|128.59188014712615|2",
		"남원시|南原市|南原市|Namwon-si|南原市|35.41629975098616|127.39040342510444|2",
		"나주시|罗州市|羅州市|Naju-si|羅州市|35.01591673530431|126.71083750243386|2",
		"문경시|闻庆市|聞慶市|Mungyeong-si|聞慶市|36.58655590533588|128.18682875551207|2",
		"삼척시|三陟市|三陟市|Samcheok-si|三陟市|37.44993097281463|129.16518248398992|2",
		"과천시|果川市|果川市|Gwacheon-si|果川市|37.42917591738048|126.98768517305687|2",
		"태백시|太白市|太白市|Taebaek-si|太白市|37.16410201850524|128.98579056238512|2",
		"계룡시|鸡龙市|鷄龍市|Gyeryong-si|鶏龍市|36.274281|127.248848|2",
		"울릉도|郁陵岛|鬱陵島|Ulleungdo|鬱陵島|37.484439|130.905887|3",
		"독도|独岛|獨島|Dokdo|独島|37.241128|131.867214|3",
	};
	
	/**
	 * Public and null until assigned, so any use before assignment needs a null check.
	 */
	public Application application = null;
	/**
	 * Public flag, false at construction. Other classes may set it directly.
	 */
	public boolean cancelFlag = false;
	/**
	 * Public flag, false at construction. Other classes may set it directly.
	 */
	public boolean isViewClickedFromSearch = false;
	
	/**
	 * Every popup window starts null, so a null value means it has not been built yet.
	 */
	private PopupWindow popupMainMenu = null;
	private PopupWindow popupVersion = null;
	private PopupWindow popupMenu = null;
	private PopupWindow popupTaxiFare = null;
	private PopupWindow popupDeleteConfirm = null;
	
	/**
	 * These views also start null. There are only three of them for the five popup windows above,
	 * so not every popup has a view kept here.
	 */
	private View popupMainMenuView = null;
	private View popupVersionView = null;
	private View popupMenuView = null;
}
