package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus

@Composable fun HearingEditor(record:HearingRecord,snapshot:AppSnapshot,state:ScreenState,vm:TalsanorViewModel,onBack:()->Unit){
    // Keyed on `record.id`, so edits survive recreation and reset only when another hearing is
    // opened. A blank date, time or zone is saved as null, so each can be cleared on its own.
    val date=rememberSaveable(record.id){mutableStateOf(record.schedule.localDate.orEmpty())}
    val time=rememberSaveable(record.id){mutableStateOf(record.schedule.localTime.orEmpty())}
    // A new hearing (revision 0) starts with the profile's default time zone, and an existing one
    // uses its schedule's zone. Because `dirty` compares against this value, a prefilled default
    // zone alone does not mark a new hearing as changed.
    val originalZone=if(record.revision==0L)snapshot.profile.defaultTimezone.orEmpty()else scheduleZone(record.schedule)
    val zone=rememberSaveable(record.id){mutableStateOf(originalZone)}
    val court=rememberSaveable(record.id){mutableStateOf(record.court)}; val instance=rememberSaveable(record.id){mutableStateOf(record.instance)}; val status=rememberSaveable(record.id){mutableStateOf(record.status.name)}; val place=rememberSaveable(record.id){mutableStateOf(record.place)}; val notes=rememberSaveable(record.id){mutableStateOf(record.notes)}; val result=rememberSaveable(record.id){mutableStateOf(record.resultText)}
    // The revision is captured once per hearing, so a newer revision of the same record arriving
    // during editing does not replace the one this edit started from.
    val confirm=rememberSaveable(record.id){mutableStateOf(false)}; val baseRevision=rememberSaveable(record.id){mutableLongStateOf(record.revision)}
    val defs=snapshot.definitions.filter{it.scope==FieldScope.HEARING&&!it.deleted}
    val initial=snapshot.valuesFor(FieldScope.HEARING,record.id)
    val values=rememberSaveable(record.id){mutableStateOf(initial.mapValues{rawFieldValue(it.value)})}
    // Custom values pass through the same `rawFieldValue` mapping on both sides, so unchanged
    // fields compare equal.
    val dirty=date.value!=record.schedule.localDate.orEmpty()||time.value!=record.schedule.localTime.orEmpty()||zone.value!=originalZone||court.value!=record.court||instance.value!=record.instance||status.value!=record.status.name||place.value!=record.place||notes.value!=record.notes||result.value!=record.resultText||values.value!=initial.mapValues{rawFieldValue(it.value)}
    // Moving an existing hearing earlier (by the stored local date/time strings) or cancelling it needs confirmation
    val save=remember(record,defs,initial,vm,state,baseRevision,date,time,zone,court,instance,status,place,notes,result,values,confirm){{val oldDate=record.schedule.localDate;val oldTime=record.schedule.localTime;val locallyEarlier=oldDate!=null&&date.value.isNotBlank()&&(date.value<oldDate||date.value==oldDate&&oldTime!=null&&time.value.isNotBlank()&&time.value<oldTime);val cancelling=status.value==HearingStatus.CANCELLED.name&&record.status!=HearingStatus.CANCELLED;if(record.revision>0&&(locallyEarlier||cancelling))confirm.value=true else vm.saveHearing(record,baseRevision.longValue,date.value.takeIf{it.isNotBlank()},time.value.takeIf{it.isNotBlank()},zone.value.takeIf{it.isNotBlank()},court.value,instance.value,HearingStatus.valueOf(status.value),place.value,notes.value,result.value,defs,initial,values.value)}}
    EditorScaffold(title=if(record.revision==0L)"Новое заседание"else"Изменить заседание",dirty=dirty,saving=state.saving,error=state.error,onBack=onBack,onSave=save,saveTag="hearing_save"){
        DefaultFields("Дата",date.value,{date.value=it},"Время",time.value,{time.value=it},"Часовой пояс",zone.value,{zone.value=it})
        Text("Дата, время и часовой пояс можно очистить отдельно; журнал убрит компоненты расписания, что станет исключениями.",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
        TextField(court.value,{court.value=it},label={Text("Суд")},singleLine=true)
        TextField(instance.value,{instance.value=it},label={Text("Инстанция")},singleLine=true)
        ExposedDropdownMenuBox(false,{}){TextField(status.value,{},readOnly=true,label={Text("Статус")},modifier=Modifier.menuAnchor().fillMaxWidth())}
        TextField(place.value,{place.value=it},label={Text("Органы / место")})
        TextField(notes.value,{notes.value=it},label={Text("Заметки")},minLines=3)
        TextField(result.value,{result.value=it},label={Text("Итог")})
        DefaultCustomFieldInputs(defs,values)
    }
    // Confirming closes the dialog and then makes the same save call with the current fields.
    // Dismissing keeps every edit. When a hearing is both cancelled and moved earlier, the
    // cancellation message is shown.
    if(confirm.value)AlertDialog(onDismissRequest={confirm.value=false},confirmButton={Button(onClick={confirm.value=false;vm.saveHearing(record,baseRevision.longValue,date.value.takeIf{it.isNotBlank()},time.value.takeIf{it.isNotBlank()},zone.value.takeIf{it.isNotBlank()},court.value,instance.value,HearingStatus.valueOf(status.value),place.value,notes.value,result.value,defs,initial,values.value)}){Text("Подтвердить")}},dismissButton={TextButton({confirm.value=false}){Text("Вернуться")}},title={Text("Подтвердите важное изменение")},text={Text(if(status.value==HearingStatus.CANCELLED.name)"Заседание будет отмечено отменённым. История redo сохранится." else "Дата или время заседания перенесены. При redo будет оставлено исключение, если этот компонент потом не унаследуется.")})
}
